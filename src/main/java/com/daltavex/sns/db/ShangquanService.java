package com.daltavex.sns.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Local store of the business circle: the cached first posts of the feed (shangquan), the recently
 * visited columns (latest_columns), the subscription columns (subscription_columns) and the reply
 * sessions of a post (shangquan_session). Rows come back as maps from column name to string value.
 */
public class ShangquanService {

    public ShangquanService(Context context) {
    }

    /**
     * The cached posts, newest row first.
     */
    public List<Map<String, String>> getAllShangquan() {
        return DBHolder.queryList("select * from shangquan order by id desc");
    }

    public void delAllShangquan() {
        DBHolder.delete("shangquan", null);
    }

    /**
     * Stores one post as the server sent it. Keys that are not shangquan columns are left out;
     * nested values (msgFiles, article ...) are kept as their JSON text.
     */
    @SuppressWarnings("rawtypes")
    public long saveShangquan(Map post) {
        return DBHolder.insert("shangquan", onlyColumns("shangquan", post));
    }

    /**
     * Rewrites the cached post msgId, if it is cached.
     */
    @SuppressWarnings("rawtypes")
    public int updateShangquan(Map post, String msgId) {
        Map<String, Object> row = onlyColumns("shangquan", post);
        row.remove("id");
        return DBHolder.update("shangquan", row, "msgId=?", msgId);
    }

    /**
     * The count most recently visited columns, most recent first.
     */
    public List<Map<String, String>> getLatestColumns(int count) {
        return DBHolder.queryList("select * from latest_columns order by cast(last_time as integer) desc limit ?",
                String.valueOf(count));
    }

    /**
     * The count most recently visited columns of one company, most recent first.
     */
    public List<Map<String, String>> getLatestColumnsOfCompany(int count, String qyescode) {
        return DBHolder.queryList("select * from latest_columns where qyescode=? order by cast(last_time as integer) desc limit ?",
                qyescode, String.valueOf(count));
    }

    /**
     * Records a visit of the column (spId of qyescode): its row takes the map's values, last_time
     * included, and is added when the column was not stored yet.
     */
    @SuppressWarnings("rawtypes")
    public void updateLatestColum(Map column) {
        Map<String, Object> row = onlyColumns("latest_columns", column);
        row.remove("id");
        String spId = String.valueOf(column.get("spId"));
        String qyescode = String.valueOf(column.get("qyescode"));
        if (DBHolder.update("latest_columns", row, "spId=? and qyescode=?", spId, qyescode) == 0) {
            DBHolder.insert("latest_columns", row);
        }
    }

    public void delSubscriptionColumn() {
        DBHolder.delete("subscription_columns", null);
    }

    /**
     * Stores the columns in one transaction and returns them, each with the id of its new row.
     */
    public List<Map<String, String>> batchSaveSubscriptionColumns(List<Map<String, String>> columns) {
        return batchSave("subscription_columns", columns);
    }

    /**
     * Every subscription column, in the order they were stored.
     */
    public List<Map<String, String>> getSubscriptionColumns() {
        return DBHolder.queryList("select * from subscription_columns order by id asc");
    }

    public void delShangquanSession() {
        DBHolder.delete("shangquan_session", null);
    }

    /**
     * Stores the sessions in one transaction and returns them, each with the id of its new row.
     */
    public List<Map<String, String>> batchSaveShangquanSession(List<Map<String, String>> sessions) {
        return batchSave("shangquan_session", sessions);
    }

    /**
     * The stored session sessionId of the post rootMsgIdentity, or an empty map.
     */
    public Map<String, String> getMsgByRootMsgIdentityAndSessionId(String rootMsgIdentity, String sessionId) {
        Map<String, String> map = DBHolder.queryMap("select * from shangquan_session where msgId=? and sessionId=?",
                rootMsgIdentity, sessionId);
        return map == null ? new HashMap<String, String>() : map;
    }

    private List<Map<String, String>> batchSave(String table, List<Map<String, String>> rows) {
        List<Map<String, String>> saved = new ArrayList<Map<String, String>>();
        SQLiteDatabase db = DBHolder.getDatabase();
        try {
            List<String> columns = columnsOf(db, table);
            db.beginTransaction();
            try {
                for (Map<String, String> row : rows) {
                    Map<String, Object> values = new HashMap<String, Object>();
                    for (Map.Entry<String, String> e : row.entrySet()) {
                        if (columns.contains(e.getKey())) {
                            values.put(e.getKey(), e.getValue());
                        }
                    }
                    long id = db.insert(table, null, DBHolder.toValues(values));
                    Map<String, String> result = new HashMap<String, String>(row);
                    result.put("id", String.valueOf(id));
                    saved.add(result);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            DBHolder.closedb(db);
        }
        return saved;
    }

    /**
     * The entries of map whose keys are columns of table.
     */
    @SuppressWarnings("rawtypes")
    static Map<String, Object> onlyColumns(String table, Map map) {
        List<String> columns;
        SQLiteDatabase db = DBHolder.getDatabase();
        try {
            columns = columnsOf(db, table);
        } finally {
            DBHolder.closedb(db);
        }
        Map<String, Object> row = new HashMap<String, Object>();
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String key = String.valueOf(e.getKey());
            if (columns.contains(key)) {
                row.put(key, e.getValue());
            }
        }
        return row;
    }

    private static List<String> columnsOf(SQLiteDatabase db, String table) {
        Cursor cursor = null;
        List<String> columns = new ArrayList<String>();
        try {
            cursor = db.rawQuery("select * from " + table + " limit 0", null);
            for (String name : cursor.getColumnNames()) {
                columns.add(name);
            }
        } finally {
            DBHolder.closeCursor(cursor);
        }
        return columns;
    }
}
