/*
 * Reads and writes organization records held in the SQLite table table_organization, plus a second
 * table table_pteam that uses the same row layout. Writes turn OrgInfoBean getters into
 * ContentValues. Reads run rawQuery and pass each cursor row to initOrgInfo to rebuild a bean, so
 * both tables must carry every column that initOrgInfo reads. The caller supplies the database
 * handle through the constructor, and every method shares it; the class never opens or closes it.
 * Batched inserts run inside a single transaction per call.
 */
package com.daltavex.sns.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltavex.sns.organization.OrgInfoBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DBMOrganization implements IDatabaseManager.IDBMOrganization {
    private SQLiteDatabase db;

    public DBMOrganization(SQLiteDatabase db) {
        this.db = db;
    }


    /**
     * Returns -1 for a null bean; otherwise returns the row id from insert, which is also -1 if
     * the insert fails. Unlike update, this writes every column, including loginId, companyid,
     * both manager flags and the two dates, and it does not check for an existing row with the
     * same qyescode.
     */
    @Override
    public long save(OrgInfoBean orgInfo) {
        if (orgInfo == null)
            return -1;
        ContentValues values = new ContentValues();
        values.put("qyescode", orgInfo.getQyescode());
        values.put("orgName", orgInfo.getOrgname());
        values.put("orgshortName", orgInfo.getOrgShortName());
        values.put("brmurl", orgInfo.getBrmurl());
        values.put("brmfileurl", orgInfo.getBrmfileurl());
        values.put("companyid", orgInfo.getCompanyId());
        values.put("pinyin", orgInfo.getPinyin());
        values.put("province", orgInfo.getProvince());
        values.put("city", orgInfo.getCity());
        values.put("address", orgInfo.getAddress());
        values.put("mainindustry", orgInfo.getMainIndustry());
        values.put("subindustry", orgInfo.getSubIndustry());
        values.put("inviteAuthority", orgInfo.getInviteAuthority());
        values.put("createdata", orgInfo.getCreatedate());
        values.put("modifydata", orgInfo.getModifydate());
        values.put("loginId", orgInfo.getLoginId());
        values.put("isSuperManager", orgInfo.getIsSuperManager());
        values.put("isManager", orgInfo.getIsManager());
        values.put("allowSeePhone", orgInfo.getAllowSeePhone());
        values.put("allowSeeMember", orgInfo.getAllowSeeMember());
        values.put("orgType", orgInfo.getOrgType());
        values.put("isSubscriber", orgInfo.getIsSubscriber());
        values.put("isEc", orgInfo.getIsEc());
        values.put("summary", orgInfo.getSummary());
        values.put("pteamno", orgInfo.getPteamNo());
        values.put("pteamname", orgInfo.getPteamName());

        long ret = db.insert("table_organization", null, values);
        return ret;

    }


    /**
     * Returns only the first matching row, so if save has stored the same qyescode twice, any
     * later copies are not returned; returns null when nothing matches.
     */
    @Override
    public OrgInfoBean query(String qyescode) {
        Cursor c = null;
        OrgInfoBean info = null;
        String sql = "select * from table_organization where qyescode=?";
        String[] where = new String[]{qyescode};
        c = db.rawQuery(sql, where);
        // The cursor is closed on both branches before the method returns.
        if (c.moveToFirst()) {
            info = initOrgInfo(c);
            c.close();
        } else {
            c.close();
            return null;
        }

        return info;
    }

    /**
     * Removes every row with this qyescode; the "" + concatenation turns a null code into the text
     * "null", so the bound argument is never null.
     */
    @Override
    public void delete(String qyescode) {
        db.execSQL("delete from table_organization where qyescode=?", new String[]{"" + qyescode});
    }


    /**
     * Overwrites only descriptive, permission and team columns; qyescode, loginId, companyid,
     * pinyin, the brm URLs, the dates and both manager flags keep their stored values. Returns
     * true when at least one row matched; a null bean throws NullPointerException.
     */
    @Override
    public boolean update(String qyescode, OrgInfoBean orgInfoBean) {

        ContentValues values = new ContentValues();
        values.put("address", orgInfoBean.getAddress());
        values.put("city", orgInfoBean.getCity());
        values.put("inviteAuthority", orgInfoBean.getInviteAuthority());
        values.put("mainindustry", orgInfoBean.getMainIndustry());
        values.put("orgName", orgInfoBean.getOrgname());
        values.put("orgshortName", orgInfoBean.getOrgShortName());
        values.put("province", orgInfoBean.getProvince());
        values.put("subindustry", orgInfoBean.getSubIndustry());
        values.put("allowSeePhone", orgInfoBean.getAllowSeePhone());
        values.put("allowSeePhone", orgInfoBean.getAllowSeePhone());
        values.put("allowSeeMember", orgInfoBean.getAllowSeeMember());
        values.put("orgType", orgInfoBean.getOrgType());
        values.put("isSubscriber", orgInfoBean.getIsSubscriber());
        values.put("isEc", orgInfoBean.getIsEc());
        values.put("summary", orgInfoBean.getSummary());
        values.put("pteamno", orgInfoBean.getPteamNo());
        values.put("pteamname", orgInfoBean.getPteamName());
        int rows = db.update("table_organization", values, "qyescode = ?", new String[]{qyescode});
        return rows > 0;
    }

    /**
     * Builds the row for the batched inserts and returns null for a null bean; unlike save, it
     * omits allowSeePhone and allowSeeMember, so batched rows leave those columns unset.
     */
    private ContentValues buildOrgInfoValues(OrgInfoBean bean) {
        ContentValues values = null;
        if (bean == null)
            return values;
        System.out.println(">>>>>>>> db loginId is :" + bean.getLoginId() + "<<<<<<<<<<<<<<<<<");
        values = new ContentValues();
        values.put("address", bean.getAddress());
        values.put("companyid", bean.getCompanyId());
        values.put("brmfileurl", bean.getBrmfileurl());
        values.put("brmurl", bean.getBrmurl());
        values.put("city", bean.getCity());
        values.put("createdata", bean.getCreatedate());
        values.put("inviteAuthority", bean.getInviteAuthority());
        values.put("isManager", bean.getIsManager());
        values.put("isSuperManager", bean.getIsSuperManager());
        values.put("loginId", bean.getLoginId());
        values.put("mainindustry", bean.getMainIndustry());
        values.put("modifydata", bean.getModifydate());
        values.put("orgName", bean.getOrgname());
        values.put("orgshortName", bean.getOrgShortName());
        values.put("pinyin", bean.getPinyin());
        values.put("province", bean.getProvince());
        values.put("qyescode", bean.getQyescode());
        values.put("subindustry", bean.getSubIndustry());
        values.put("orgType", bean.getOrgType());
        values.put("isSubscriber", bean.getIsSubscriber());
        values.put("isEc", bean.getIsEc());
        values.put("summary", bean.getSummary());
        values.put("pteamname", bean.getPteamName());
        values.put("pteamno", bean.getPteamNo());

        return values;
    }


    /**
     * A null where clause removes every row in table_organization; table_pteam is untouched.
     */
    @Override
    public void deleteAll() {
        db.delete("table_organization", null, null);
    }

    /**
     * Removes rows whose orgType is "3", the same value that getEnterprisesByOrgType selects with
     * its "3" argument.
     */
    @Override
    public void deleteSubscription() {
        db.delete("table_organization", "orgType=?", new String[]{"3"});
    }


    /**
     * All inserts commit together: setTransactionSuccessful is reached only if the loop throws
     * nothing, otherwise endTransaction in finally rolls everything back. A failed insert returns
     * -1 without throwing, so that row is skipped while the rest commit.
     */
    @Override
    public void batchedSave(List<OrgInfoBean> beans) {
        ContentValues values = null;
        db.beginTransaction();
        try {
            for (OrgInfoBean bean : beans) {
                values = buildOrgInfoValues(bean);
                db.insert("table_organization", null, values);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();

        }
    }

    /**
     * Returns an empty list, not null, when the table has no rows.
     */
    @Override
    public List<OrgInfoBean> getAllOrgInfo() {
        List<OrgInfoBean> list = new ArrayList<OrgInfoBean>();
        Cursor c;

        c = db.rawQuery("select * from table_organization", null);
        while (c.moveToNext()) {
            OrgInfoBean bean = initOrgInfo(c);
            list.add(bean);
        }
        c.close();
        return list;
    }

    /**
     * 根据查询条件型
     */
    @Override
    public List<OrgInfoBean> getEnterprisesByOrgType(String isWorkAcountJiaruStatus) {
        // Argument "1" selects every organization outside type "3", and "3" selects only type "3";
        // any other value leaves c1 null and returns an empty list, and a null argument throws
        // NullPointerException.
        List<OrgInfoBean> list = new ArrayList<OrgInfoBean>();
        Cursor c1 = null;
        if (isWorkAcountJiaruStatus.equals("1")) {
            // The "is null" test is needed because in SQL "orgType <> ?" is never true for a NULL
            // orgType, so without it rows with no type would be dropped.
            c1 = db.rawQuery("select * from table_organization where  orgType <> ? or orgType is null", new String[]{"3"});
        }
        if (isWorkAcountJiaruStatus.equals("3")) {
            c1 = db.rawQuery("select * from table_organization where  orgType=?", new String[]{isWorkAcountJiaruStatus});
        }
        if (c1 == null) {
        } else {
            while (c1.moveToNext()) {
                OrgInfoBean bean = initOrgInfo(c1);
                list.add(bean);
            }
            c1.close();
        }
        return list;
    }

    /**
     * 根据查询条件型
     */
    @Override
    public List<OrgInfoBean> getEnterprisesByIsSubscriber(String isWorkAcountJiaruStatus) {
        // Only the exact strings "false" and "true" run a query, matched as text against the
        // stored isSubscriber value, so "FALSE" or "0" return an empty list.
        List<OrgInfoBean> list = new ArrayList<OrgInfoBean>();
        Cursor c1 = null;
        if (isWorkAcountJiaruStatus.equals("false")) {
            c1 = db.rawQuery("select * from table_organization where  isSubscriber=?", new String[]{"false"});
        }
        if (isWorkAcountJiaruStatus.equals("true")) {
            c1 = db.rawQuery("select * from table_organization where  isSubscriber=?", new String[]{"true"});
        }
        if (c1 == null) {
        } else {
            while (c1.moveToNext()) {
                OrgInfoBean bean = initOrgInfo(c1);
                list.add(bean);
            }
            c1.close();
        }
        return list;
    }

    /**
     * Returns false when no row has this code; otherwise it reads only the first matching row and
     * is true when its isSuperManager column equals 1.
     */
    @Override
    public boolean isSupperManger(String qyesCode) {
        Cursor c;
        String sql = "select * from table_organization where qyescode=?";
        String[] where = new String[]{qyesCode};
        c = db.rawQuery(sql, where);
        boolean ret = c.moveToFirst() && c.getInt(c.getColumnIndex("isSuperManager")) == 1;
        c.close();
        return ret;
    }

    /**
     * Same lookup as isSupperManger, but it tests the isManager column.
     */
    @Override
    public boolean isManager(String qyesCode) {
        Cursor c;
        String sql = "select * from table_organization where qyescode=?";
        String[] where = new String[]{qyesCode};
        c = db.rawQuery(sql, where);
        boolean ret = c.moveToFirst() && c.getInt(c.getColumnIndex("isManager")) == 1;
        c.close();
        return ret;
    }

    /**
     * Looks up by companyid instead of qyescode and returns the first match, or null when there is
     * none.
     */
    @Override
    public OrgInfoBean getOrgInfoByCompanyId(String brmcomid) {
        Cursor c;
        OrgInfoBean info = null;
        String sql = "select * from table_organization where companyid=?";
        String[] where = new String[]{brmcomid};
        c = db.rawQuery(sql, where);
        if (c.moveToFirst()) {
            info = initOrgInfo(c);
            c.close();
        } else {
            c.close();
            return null;
        }
        return info;
    }

    /**
     * Each map key is used as a column name, and every value is stored as text. A key that is not
     * a column makes update throw SQLiteException, and an empty map leaves values empty, which
     * SQLiteDatabase.update rejects with IllegalArgumentException. Returns true when at least one
     * row changed.
     */
    @Override
    public boolean updateOrgInfo(String qyescode, Map<String, String> columns) {
        boolean ret = false;
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> colum : columns.entrySet()) {
            String columnName = colum.getKey();
            String columnValue = colum.getValue();
            values.put(columnName, columnValue);
        }
        int isOK = db.update("table_organization", values, "qyescode = ?", new String[]{qyescode});
        if (isOK > 0)
            ret = true;
        return ret;
    }

    /**
     * Maps the cursor's current row to a bean, so the caller must first move the cursor onto a
     * row. Both dates are read as long, the two manager flags as int and all other columns as
     * strings. A column missing from the result gives getColumnIndex -1, and reading it then
     * throws.
     */
    public OrgInfoBean initOrgInfo(Cursor c) {
        OrgInfoBean info = new OrgInfoBean();
        info.setAddress(c.getString(c.getColumnIndex("address")));
        info.setCompanyId(c.getString(c.getColumnIndex("companyid")));
        info.setBrmfileurl(c.getString(c.getColumnIndex("brmfileurl")));
        info.setBrmurl(c.getString(c.getColumnIndex("brmurl")));
        info.setCity(c.getString(c.getColumnIndex("city")));
        info.setCreatedate(c.getLong(c.getColumnIndex("createdata")));
        info.setInviteAuthority(c.getString(c.getColumnIndex("inviteAuthority")));
        info.setIsManager(c.getInt(c.getColumnIndex("isManager")));
        info.setIsSuperManager(c.getInt(c.getColumnIndex("isSuperManager")));
        info.setLoginId(c.getString(c.getColumnIndex("loginId")));
        info.setMainIndustry(c.getString(c.getColumnIndex("mainindustry")));
        info.setModifydate(c.getLong(c.getColumnIndex("modifydata")));
        info.setOrgname(c.getString(c.getColumnIndex("orgName")));
        info.setOrgShortName(c.getString(c.getColumnIndex("orgshortName")));
        info.setPinyin(c.getString(c.getColumnIndex("pinyin")));
        info.setProvince(c.getString(c.getColumnIndex("province")));
        info.setQyescode(c.getString(c.getColumnIndex("qyescode")));
        info.setSubIndustry(c.getString(c.getColumnIndex("subindustry")));
        info.setAllowSeePhone(c.getString(c.getColumnIndex("allowSeePhone")));
        info.setAllowSeeMember(c.getString(c.getColumnIndex("allowSeeMember")));
        info.setOrgType(c.getString(c.getColumnIndex("orgType")));
        info.setIsSubscriber(c.getString(c.getColumnIndex("isSubscriber")));
        info.setIsSubscriber(c.getString(c.getColumnIndex("isSubscriber")));
        info.setIsEc(c.getString(c.getColumnIndex("isEc")));
        info.setSummary(c.getString(c.getColumnIndex("summary")));
        info.setPteamName(c.getString(c.getColumnIndex("pteamname")));
        info.setPteamNo(c.getString(c.getColumnIndex("pteamno")));

        return info;
    }

    /**
     * Works the same way as batchedSave, including the single transaction and the row built by
     * buildOrgInfoValues, but writes to table_pteam.
     */
    @Override
    public void batchedSavePteam(List<OrgInfoBean> beans) {
        ContentValues values = null;
        db.beginTransaction();
        try {
            for (OrgInfoBean bean : beans) {
                values = buildOrgInfoValues(bean);
                db.insert("table_pteam", null, values);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();

        }
    }

    /**
     * Clears table_pteam only; table_organization is untouched.
     */
    @Override
    public void deleteAllPteam() {
        db.delete("table_pteam", null, null);
    }

    /**
     * Rows are mapped by initOrgInfo, so table_pteam must contain every organization column that
     * method reads.
     */
    @Override
    public List<OrgInfoBean> getPTeamList() {
        List<OrgInfoBean> list = new ArrayList<OrgInfoBean>();
        Cursor c;

        c = db.rawQuery("select * from table_pteam", null);
        while (c.moveToNext()) {
            OrgInfoBean bean = initOrgInfo(c);
            list.add(bean);
        }
        c.close();
        return list;
    }

    /**
     * As in delete, a null pteamNo is bound as the text "null".
     */
    @Override
    public void deletePteam(String pteamNo) {
        db.execSQL("delete from table_pteam where pteamno=?", new String[]{"" + pteamNo});
    }
}
