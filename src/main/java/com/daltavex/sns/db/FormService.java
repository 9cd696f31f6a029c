package com.daltavex.sns.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

/**
 * The form types of each company (table bisform, one row per fid and qyescode) and their
 * downloaded definitions (table form_define). Rows are maps from column name to string value;
 * map keys given to the save and update methods are used as column names.
 */
public class FormService {
    /** Name of the default form type, which cannot be edited or deleted. */
    public static final String DEFAULT_FORM_TYPE_NAME = "工作事情";

    public FormService(Context context) {
    }

    public List<Map<String, String>> getAllForm() {
        return DBHolder.queryList("select * from bisform order by id asc");
    }

    public List<Map<String, String>> getFormsByQyescode(String qyescode) {
        return DBHolder.queryList("select * from bisform where qyescode=? order by id asc", qyescode);
    }

    public List<Map<String, String>> getFormsByTypeAndQyescode(String type, String qyescode) {
        return DBHolder.queryList("select * from bisform where type=? and qyescode=? order by id asc", type, qyescode);
    }

    /**
     * null when no form type has this typecode.
     */
    public Map<String, String> getFormsByTypecode(String typecode) {
        return DBHolder.queryMap("select * from bisform where typecode=? order by id asc", typecode);
    }

    /**
     * null when the company has no form type with this sourcecode.
     */
    public Map<String, String> getFormsBySourcecode(String sourcecode, String qyescode) {
        return DBHolder.queryMap("select * from bisform where sourcecode=? and qyescode=? order by id asc", sourcecode, qyescode);
    }

    /**
     * null when the company has no form type with this fid.
     */
    public Map<String, String> getFormByIdAndQyescode(String fid, String qyescode) {
        return DBHolder.queryMap("select * from bisform where fid=? and qyescode=?", fid, qyescode);
    }

    /**
     * The company of the most recently used form type (recent holds the time of use in
     * milliseconds). null when there are no form types.
     */
    public String getQyescodeUsedLatest() {
        Map<String, String> map = DBHolder.queryMap("select qyescode from bisform order by cast(recent as integer) desc, id asc limit 1");
        return map == null ? null : map.get("qyescode");
    }

    /**
     * Like getQyescodeUsedLatest, among normal form types (type "0") only.
     */
    public String getQyescodeUsedOfNormalFormLatest() {
        Map<String, String> map = DBHolder.queryMap("select qyescode from bisform where type=? order by cast(recent as integer) desc, id asc limit 1", "0");
        return map == null ? null : map.get("qyescode");
    }

    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public long saveForm(Map<String, String> form) {
        return DBHolder.insert("bisform", form);
    }

    /**
     * Returns the number of rows changed, 0 when the company has no form type with this fid.
     */
    public int updateForm(String fid, Map<String, String> form, String qyescode) {
        return DBHolder.update("bisform", form, "fid=? and qyescode=?", fid, qyescode);
    }

    /**
     * Inserts all form types in one transaction.
     */
    public void batchSavingFormType(List<Map<String, String>> forms) {
        SQLiteDatabase db = DBHolder.getDatabase();
        try {
            db.beginTransaction();
            try {
                for (Map<String, String> form : forms) {
                    db.insert("bisform", null, DBHolder.toValues(form));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            DBHolder.closedb(db);
        }
    }

    public int deleteAllFormType() {
        return DBHolder.delete("bisform", null);
    }

    public int deleteAllFormTypeByQyescode(String qyescode) {
        return DBHolder.delete("bisform", "qyescode=?", qyescode);
    }

    public int deleteFormTypeByIdAndQyescode(String fid, String qyescode) {
        return DBHolder.delete("bisform", "fid=? and qyescode=?", fid, qyescode);
    }

    public boolean formDefineExists(String fid, String qyescode) {
        return DBHolder.queryInt("select count(*) from form_define where fid=? and qyescode=?", fid, qyescode) > 0;
    }

    /**
     * The stored definition, with the systemcode of its form type added. null when none is stored.
     */
    public Map<String, String> getFormDefine(String fid, String qyescode) {
        return DBHolder.queryMap("select d.*, (select f.systemcode from bisform f where f.fid=d.fid and f.qyescode=d.qyescode limit 1) as systemcode"
                + " from form_define d where d.fid=? and d.qyescode=? order by d.id desc", fid, qyescode);
    }

    public long saveFormDefine(Map<String, String> define) {
        return DBHolder.insert("form_define", define);
    }

    /**
     * Updates the definition of this fid, for the company named by the map's qyescode when it has
     * one.
     */
    public int updateFormDefine(String fid, Map<String, String> define) {
        String qyescode = define.get("qyescode");
        if (qyescode != null) {
            return DBHolder.update("form_define", define, "fid=? and qyescode=?", fid, qyescode);
        }
        return DBHolder.update("form_define", define, "fid=?", fid);
    }

    public int deleteFormDefineByIdAndQyescode(String fid, String qyescode) {
        return DBHolder.delete("form_define", "fid=? and qyescode=?", fid, qyescode);
    }
}
