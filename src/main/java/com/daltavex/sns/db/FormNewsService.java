package com.daltavex.sns.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The things listed under one form type or group (table form_news): the news columns plus
 * typecode (the form type) and type ("org", "chats", "other" or a thing type). rootid is unique
 * here, so a thing already stored is updated instead of inserted again.
 */
public class FormNewsService {

    public FormNewsService() {
    }

    /**
     * null when no row has this id.
     */
    public Map<String, String> getFormNewsById(String id) {
        return DBHolder.queryMap("select * from form_news where id=?", id);
    }

    public Map<String, String> getFormNewsByRootid(String rootid) {
        return DBHolder.queryMap("select * from form_news where rootid=?", rootid);
    }

    /**
     * Newest update first.
     */
    public List<Map<String, String>> getFormNewsByType(String type) {
        return DBHolder.queryList("select * from form_news where type=? order by cast(updateTime as integer) desc, id desc", type);
    }

    public List<Map<String, String>> getFormNewsByTypecode(String typecode) {
        return DBHolder.queryList("select * from form_news where typecode=? order by cast(updateTime as integer) desc, id desc", typecode);
    }

    /**
     * Returns the id of the stored row: a row with the same rootid is updated, otherwise a new row
     * is inserted. -1 when the write fails.
     */
    public long saveFormNews(Map<String, String> news) {
        SQLiteDatabase db = DBHolder.getDatabase();
        try {
            return save(db, news);
        } finally {
            DBHolder.closedb(db);
        }
    }

    /**
     * Saves every row as saveFormNews does, in one transaction. Each map gets the id of its stored
     * row, and the same list is returned.
     */
    public List<Map<String, String>> batchSavingFormNews(List<Map<String, String>> list) {
        SQLiteDatabase db = DBHolder.getDatabase();
        try {
            db.beginTransaction();
            try {
                for (Map<String, String> map : list) {
                    map.put("id", String.valueOf(save(db, map)));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            DBHolder.closedb(db);
        }
        return list;
    }

    /**
     * Removes the rows of this type.
     */
    public int deleteFormTypeByType(String type) {
        return DBHolder.delete("form_news", "type=?", type);
    }

    /**
     * Removes the rows of this form type that are not locked (locked rows are local things still
     * being sent).
     */
    public int deleteUnLockFormTypeByTypecode(String typecode) {
        return DBHolder.delete("form_news", "typecode=? and (lock is null or lock<>?)", typecode, "true");
    }

    private long save(SQLiteDatabase db, Map<String, String> news) {
        Map<String, String> values = new HashMap<String, String>(news);
        values.remove("id");
        String rootid = values.get("rootid");
        Map<String, String> old = rootid == null ? null : getFormNewsByRootid(rootid);
        if (old != null) {
            db.update("form_news", DBHolder.toValues(values), "id=?", new String[]{old.get("id")});
            return Long.parseLong(old.get("id"));
        }
        return db.insert("form_news", null, DBHolder.toValues(values));
    }
}
