/*
 * Stores team membership rows in table_teammember, each linking an organization code (tqyescode),
 * a teamid and a tloginid. Null teamid and tloginid values are saved as empty strings, and the
 * delete methods turn null into "" the same way, so a row saved with null fields can still be
 * deleted by passing null again. The caller supplies the database handle, and the class never
 * closes it.
 */
package com.daltavex.sns.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltavex.sns.orgmember.OrgMemberInfoBean;
import com.daltavex.sns.teammember.TeamMemberInfo;

import java.util.ArrayList;
import java.util.List;

public class DBMTeamMember implements IDatabaseManager.IDBMTeamMember {
    private SQLiteDatabase db;

    public DBMTeamMember(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * A null member is ignored; tqyescode is written as given, even if null.
     */
    @Override
    public void saveTeamMember(TeamMemberInfo teamMemberInfo) {
        if (teamMemberInfo == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("tqyescode", teamMemberInfo.getTqyescode());
        if (teamMemberInfo.getTeamid() != null) {
            values.put("teamid", teamMemberInfo.getTeamid());
        } else {
            values.put("teamid", "");
        }
        if (teamMemberInfo.getTloginid() != null) {
            values.put("tloginid", teamMemberInfo.getTloginid());
        } else {
            values.put("tloginid", "");
        }
        db.insert("table_teammember", null, values);
    }

    /**
     * The parameters come as (teamId, qyescode) but are bound as (qyescode, teamId) to match the
     * SQL. Returns an empty list when nothing matches.
     */
    @Override
    public List<TeamMemberInfo> queryTeamMembers(String teamId, String qyescode) {
        List<TeamMemberInfo> list = new ArrayList<TeamMemberInfo>();
        Cursor c = db.rawQuery("select * from table_teammember where tqyescode=? and teamid=?", new String[]{qyescode, teamId});
        while (c.moveToNext()) {
            TeamMemberInfo entity = new TeamMemberInfo();
            entity.setTeamid(c.getString(c.getColumnIndex("teamid")));
            entity.setTloginid(c.getString(c.getColumnIndex("tloginid")));
            entity.setTqyescode(c.getString(c.getColumnIndex("tqyescode")));
            list.add(entity);
        }
        c.close();
        return list;
    }


    @Override
    public OrgMemberInfoBean queryTeamMembers(TeamMemberInfo teamMemInfo) {
        OrgMemberInfoBean memberVo = null;
        return memberVo;

    }

    @Override
    public void deleteTeamMember(TeamMemberInfo teamMemberInfo) {
        db.execSQL("delete from table_teammember where teamid=? and tloginid=? and tqyescode=?", new String[]{teamMemberInfo.getTeamid() != null ? teamMemberInfo.getTeamid() : "", teamMemberInfo.getTloginid() != null ? teamMemberInfo.getTloginid() : "", teamMemberInfo.getTqyescode()});

    }

    /**
     * Removes every member of one team within one organization; a null teamId matches rows saved
     * with an empty teamid.
     */
    @Override
    public void deleteAllTeamMember(String qyescode, String teamId) {
        db.execSQL("delete from table_teammember where teamid=? and tqyescode=?", new String[]{teamId != null ? teamId : "", qyescode});
    }

}
