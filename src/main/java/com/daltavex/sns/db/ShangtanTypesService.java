package com.daltavex.sns.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

/**
 * The thing-type grid: its cells (table shangtan_types; type "org" for a company's form types,
 * "聊天" for chats, "other" for the rest) and the companies it is grouped by (table companyList).
 * Both are replaced as a whole each time the grid is loaded from the server.
 */
public class ShangtanTypesService {

    public ShangtanTypesService(Context context) {
    }

    public int delAllShangtanTypes() {
        return DBHolder.delete("shangtan_types", null);
    }

    public int delAllCompanies() {
        return DBHolder.delete("companyList", null);
    }

    public void batchSavingShangtanType(List<Map<String, String>> types) {
        batchInsert("shangtan_types", types);
    }

    public void batchSavingCompanies(List<Map<String, String>> companies) {
        batchInsert("companyList", companies);
    }

    /**
     * In the order they were saved.
     */
    public List<Map<String, String>> getAllShangtanTypes() {
        return DBHolder.queryList("select * from shangtan_types order by id asc");
    }

    public List<Map<String, String>> getShangtanTypesByType(String type) {
        return DBHolder.queryList("select * from shangtan_types where type=? order by id asc", type);
    }

    public List<Map<String, String>> getShangtanTypesByType(String type, String qyescode) {
        return DBHolder.queryList("select * from shangtan_types where type=? and qyescode=? order by id asc", type, qyescode);
    }

    public List<Map<String, String>> getAllCompanies() {
        return DBHolder.queryList("select * from companyList order by id asc");
    }

    /**
     * orgType "1" gives every company that is not a subscription (orgType "3"), those without an
     * orgType included; any other value gives the companies of exactly that orgType.
     */
    public List<Map<String, String>> getCompaniesByType(String orgType) {
        if ("1".equals(orgType)) {
            return DBHolder.queryList("select * from companyList where orgType is null or orgType<>? order by id asc", "3");
        }
        return DBHolder.queryList("select * from companyList where orgType=? order by id asc", orgType);
    }

    public int getCountOfShangtanTypes() {
        return DBHolder.queryInt("select count(*) from shangtan_types");
    }

    /**
     * The sourcecode and formstyle of the company's form type fid, or null when it is not stored.
     */
    public Map<String, String> getShangtanTypeSourcecodeAndFormstyle(String fid, String qyescode) {
        return DBHolder.queryMap("select sourcecode, formstyle from shangtan_types where fid=? and qyescode=?", fid, qyescode);
    }

    private void batchInsert(String table, List<Map<String, String>> rows) {
        SQLiteDatabase db = DBHolder.getDatabase();
        try {
            db.beginTransaction();
            try {
                for (Map<String, String> row : rows) {
                    db.insert(table, null, DBHolder.toValues(row));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            DBHolder.closedb(db);
        }
    }
}
