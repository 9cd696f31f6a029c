package com.daltavex.sns.orgmember;

import android.database.sqlite.SQLiteDatabase;

import com.daltavex.sns.db.DBHolder;
import com.daltavex.sns.db.DBOpenHelper.TOrgMember;

/**
 * The members of the user's organizations stored on this device (table_orgmember).
 */
public class OrgMemberManager {
    private static OrgMemberManager instance = null;

    private OrgMemberManager() {
    }

    public static synchronized OrgMemberManager getInstance() {
        if (instance == null) {
            instance = new OrgMemberManager();
        }
        return instance;
    }

    /**
     * Removes every stored member of the organization tqyescode.
     */
    public void deleteAll(String tqyescode) {
        delete(TOrgMember.TQYESCODE + "=?", new String[]{tqyescode});
    }

    /**
     * Removes the stored members of one department of the organization tqyescode.
     */
    public void deleteOrgMemberByDepartmentId(String departmentId, String tqyescode) {
        delete(TOrgMember.DEPARTMENTID + "=? and " + TOrgMember.TQYESCODE + "=?", new String[]{departmentId, tqyescode});
    }

    private void delete(String where, String[] args) {
        SQLiteDatabase db = DBHolder.getDatabase();
        try {
            db.delete(TOrgMember.TABLE_NAME, where, args);
        } finally {
            DBHolder.closedb(db);
        }
    }
}
