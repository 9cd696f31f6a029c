/*
 * Stores and reads comments in the SQLite table cmt. Each method gets a database from DBHolder,
 * runs one statement, and hands the database (and the cursor, if any) back to DBHolder in a
 * finally block, so no connection or cursor is kept between calls. Rows come back as maps from
 * column name to the column's string value. The status values "sent", "un_send" and "failed" split
 * comments by delivery state. getLastCmtId and getLastCmtSessionId return the mid of the newest
 * sent comment, and getCmtsFromId and getCmtsFromSessionId return sent comments whose mid is
 * greater than a given value.
 */
package com.daltavex.sns.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CmtService {
    /**
     * The context is ignored and the class has no fields, so instances can be created freely and
     * share nothing but what DBHolder provides.
     */
    public CmtService(Context context) {
    }

    /**
     * Every key except sessionId is required: getString, getLong and getJSONArray throw
     * JSONException when a key is missing, so nothing is saved for an incomplete object.
     */
    public void saveJsonCmt(JSONObject jo) throws JSONException {
        String cpcode = jo.getString("companycode");
        String agree = jo.getString("agree");
        String createUser = jo.getString("createUser");
        String rootMId = jo.getString("rootMid");
        long mid = jo.getLong("mid");
        String summary = jo.getString("summary");
        String username = jo.getString("username");
        String createTime = jo.getString("createTime");
        JSONArray atts = jo.getJSONArray("attachment");
        String fromType = jo.getString("fromType");

        Map<String, String> cmt = new HashMap<String, String>();
        // The map keys are used as column names when saveCmt builds its ContentValues, so each key
        // must match a cmt column.
        cmt.put("rootMId", rootMId);
        cmt.put("cpcode", cpcode);
        cmt.put("agree", agree);
        cmt.put("createUser", createUser);
        // mid is read as a long and stored back as its decimal text, so a numeric mid like 1024 is
        // stored as "1024".
        cmt.put("mid", String.valueOf(mid));
        cmt.put("summary", summary);
        cmt.put("username", username);
        cmt.put("createTime", createTime);
        // The attachment array is stored as its JSON text, for example "[]" when there are no
        // attachments.
        cmt.put("attachment", atts.toString());
        cmt.put("fromType",fromType);
        // sessionId is added only when present, so comments without a session keep the column's
        // default.
        if(jo.has("sessionId"))
            cmt.put("sessionId",jo.getString("sessionId"));
        // saveCmt skips the insert when an identical comment already exists, so receiving the same
        // JSON twice stores one row.
        saveCmt(cmt);
    }

    public List<Map<String, String>> getCmtsByRootMsgIdentity(String rootMId, String status) {
        SQLiteDatabase db = DBHolder.getDatabase();
        Cursor cursor = null;
        List<Map<String, String>> cmts = new ArrayList<Map<String, String>>();
        try {
            // Only comments with exactly this status are returned, oldest first.
            cursor = db.rawQuery("select * from cmt where rootMId=? and status=? order by createTime asc", new String[]{rootMId, status});
            String[] cns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                Map<String, String> map = new HashMap<String, String>();
                // Each column is read with getString, so numbers come back as their text form and
                // SQL NULL columns map to null values.
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    map.put(cns[i], cursor.getString(i));
                }
                cmts.add(map);
            }
        } finally {
            DBHolder.closedb(db);
            DBHolder.closeCursor(cursor);
        }
        return cmts;
    }

    /**
     * 分页查询消息评论
     */
    public List<Map<String,String>> queryPagedCmtsByRootMsgIdentity(String rootMId,String sessionId, int pageSize, String olderThan) {
        SQLiteDatabase db = DBHolder.getDatabase();
        Cursor cursor = null;
        List<Map<String, String>> cmts = new ArrayList<Map<String, String>>();
        try{
            // A blank or whitespace-only sessionId is treated like null and drops the session
            // filter.
            if(sessionId!=null && sessionId.trim().length()>0){
                cursor = db.rawQuery("select * from cmt where rootMId=? and sessionId=? and createTime<? order by createTime desc limit ?,?", new String[]{rootMId, sessionId, olderThan, "0", String.valueOf(pageSize)});
            }else {
                cursor = db.rawQuery("select * from cmt where rootMId=? and createTime<? order by createTime desc limit ?,?", new String[]{rootMId, olderThan, "0", String.valueOf(pageSize)});
            }
            String[] cns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                Map<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    map.put(cns[i], cursor.getString(i));
                }
                cmts.add(map);
            }
        } finally {
            DBHolder.closedb(db);
            DBHolder.closeCursor(cursor);
        }
        return cmts;
    }

    public List<Map<String, String>> getUnSendAndFailedCmtsByRootMsgIdentity(String rootMId) {
        SQLiteDatabase db = DBHolder.getDatabase();
        Cursor cursor = null;
        List<Map<String, String>> cmts = new ArrayList<Map<String, String>>();
        try {
            // Returns the comments still waiting to be sent or whose sending failed, oldest first,
            // across both statuses.
            cursor = db.rawQuery("select * from cmt where rootMId=? and status in (?,?) order by createTime asc", new String[]{rootMId, "un_send","failed"});
            String[] cns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                Map<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    map.put(cns[i], cursor.getString(i));
                }
                cmts.add(map);
            }
        } finally {
            DBHolder.closedb(db);
            DBHolder.closeCursor(cursor);
        }
        return cmts;
    }


    /**
     * Returns sent comments of one root message and session whose mid is above lastMId, oldest
     * first; with a null or empty session it gives the same result as getCmtsFromId.
     */
    public List<Map<String, String>> getCmtsFromSessionId(Long lastMId, String rootMId,String msgSession) {
        if(msgSession!=null && msgSession.length()>0){
            SQLiteDatabase db = DBHolder.getDatabase();
            Cursor cursor = null;int i;
            try {
                List<Map<String, String>> cmts = new ArrayList<Map<String, String>>();
                // lastMId is written into the SQL text by string concatenation instead of being
                // bound like the other arguments.
                cursor = db.rawQuery("select * from cmt where rootMId=? and mid>" + lastMId + " and status=? and sessionId=?  order by createTime asc", 
                        new String[]{rootMId, "sent",msgSession});
                String[] cns = cursor.getColumnNames();
                while (cursor.moveToNext()) {
                    Map<String, String> map = new HashMap<String, String>();
                    for (i = 0; i < cursor.getColumnCount(); i++) {
                        map.put(cns[i], cursor.getString(i));
                    }
                    cmts.add(map);
                }
                // The list is returned from inside try; the finally block still runs before the
                // caller gets it.
                return cmts;
            } finally {
                DBHolder.closedb(db);
                DBHolder.closeCursor(cursor);
            }
        }else{
            return getCmtsFromId(lastMId, rootMId);
        }
    }
    /**
     * Returns every sent comment of the root message with a mid greater than lastMId, oldest
     * first, regardless of session. Passing the value from getLastCmtId gives nothing new until a
     * later comment is stored.
     */
    public List<Map<String, String>> getCmtsFromId(Long lastMId, String rootMId) {
        SQLiteDatabase db = DBHolder.getDatabase();
        Cursor cursor = null;int i;
        try {
            List<Map<String, String>> cmts = new ArrayList<Map<String, String>>();
            cursor = db.rawQuery("select * from cmt where rootMId=? and mid>? and status=? order by createTime asc", new String[]{rootMId, String.valueOf(lastMId), "sent"});
            String[] cns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                Map<String, String> map = new HashMap<String, String>();
                for (i = 0; i < cursor.getColumnCount(); i++) {
                    map.put(cns[i], cursor.getString(i));
                }
                cmts.add(map);
            }

            return cmts;
        } finally {
            DBHolder.closedb(db);
            DBHolder.closeCursor(cursor);
        }
    }

    public List<Map<String, String>> getCmtsByRootId(String rootMId) {
        SQLiteDatabase db = DBHolder.getDatabase();
        Cursor cursor = null;
        int i;

        try {
            List<Map<String, String>> cmts = new ArrayList<Map<String, String>>();
            cursor = db.rawQuery("select * from cmt where rootMId=? order by createTime asc", new String[]{rootMId});
            String[] cns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                Map<String, String> map = new HashMap<String, String>();
                for (i = 0; i < cursor.getColumnCount(); i++) {
                    map.put(cns[i], cursor.getString(i));
                }
                cmts.add(map);
            }

            return cmts;
        } finally {
            DBHolder.closedb(db);
            DBHolder.closeCursor(cursor);
        }
    }

    /**
     * Returns the first matching row, or an empty map, never null, when no comment has this id.
     */
    public Map<String, String> getCmtById(String id) {
        SQLiteDatabase db = DBHolder.getDatabase();
        Map<String, String> map = new HashMap<String, String>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from cmt where id=?", new String[]{id});
            String[] cns = cursor.getColumnNames();
            if (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    map.put(cns[i], cursor.getString(i));
                }
            }
        } finally {
            DBHolder.closedb(db);
            DBHolder.closeCursor(cursor);
        }
        return map;
    }

    /**
     * Same as getCmtById but matched on mid; an empty map means no match.
     */
    public Map<String, String> getCmtByMid(String mid) {
        SQLiteDatabase db = DBHolder.getDatabase();
        Map<String, String> map = new HashMap<String, String>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from cmt where mid=?", new String[]{mid});
            String[] cns = cursor.getColumnNames();
            if (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    map.put(cns[i], cursor.getString(i));
                }
            }
        } finally {
            DBHolder.closedb(db);
            DBHolder.closeCursor(cursor);
        }
        return map;
    }

    /**
     * Writes every map entry as a column value of the row with this id; returns true when at least
     * one row changed and false when no row has the id.
     */
    public boolean updateCmt(String id, Map<String, String> cmt) {
        SQLiteDatabase db = DBHolder.getDatabase();
        try {
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            for (Map.Entry<String, String> e : cmt.entrySet()) {
                cv.put(e.getKey(), e.getValue());
            }
            int rows = db.update("cmt", cv, "id=?", new String[]{id});
            db.setTransactionSuccessful();
            db.endTransaction();
            return rows != 0;
        } finally {
            DBHolder.closedb(db);
        }
    }

    /**
     * Despite its name, returns the number of comments of any status for the root message, or 0
     * when there are none.
     */
    public int getCmtByRootMId(String rootMid){
        SQLiteDatabase db = DBHolder.getDatabase();
        Cursor cursor = null;
        int ret = 0;
        try {
            cursor = db.rawQuery("select count(*) from cmt where rootMId=?", new String[]{rootMid});
            if(cursor.moveToNext()){
                ret = cursor.getInt(0);
            }
        }finally {
            DBHolder.closedb(db);
            DBHolder.closeCursor(cursor);
        }
        return ret;
    }

    /**
     * Returns the mid of the most recently created sent comment in the given session, or 0 when
     * there is none. With a null or empty session it returns getLastCmtId instead.
     */
    public long getLastCmtSessionId(String rootMsgIdentity,String sessionId) {
        long result = 0l;
        if(sessionId!=null && sessionId.length()>0){
            SQLiteDatabase db = DBHolder.getDatabase();
            Cursor cursor = null;
            try {
                // Ordering by createTime descending puts the newest comment first, so only the
                // first row is read.
                cursor = db.query("cmt", new String[]{"mid"}, "rootMId=? and status=? and sessionId=?", new String[]{rootMsgIdentity, "sent",sessionId}, null, null, "createTime desc");
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    // The mid text is parsed as a long; a null or non-numeric mid makes
                    // Long.parseLong throw NumberFormatException.
                    result = Long.parseLong(cursor.getString(0));
                }

            } finally {
                DBHolder.closedb(db);
                DBHolder.closeCursor(cursor);
            }
        }else
            result = getLastCmtId(rootMsgIdentity);
        return result;
    }
        
    /**
     * Same as getLastCmtSessionId without the session filter: newest sent mid for the root
     * message, or 0.
     */
    public long getLastCmtId(String rootMsgIdentity) {
        long result = 0l;
        
        SQLiteDatabase db = DBHolder.getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("cmt", new String[]{"mid"}, "rootMId=? and status=?", new String[]{rootMsgIdentity, "sent"}, null, null, "createTime desc");
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                result = Long.parseLong(cursor.getString(0));
            }

        } finally {
            DBHolder.closedb(db);
            DBHolder.closeCursor(cursor);
        }
        return result;
    }

    /**
     * A comment counts as present only when createTime, createUser, summary, mid and rootMId all
     * match one stored row.
     */
    public boolean exsitCmt(Map<String, String> cmt) {
        SQLiteDatabase db = DBHolder.getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from cmt where createTime=? and createUser=? and summary=? and mid=? and rootMId=?",
                    new String[]{cmt.get("createTime"), cmt.get("createUser"), cmt.get("summary"), cmt.get("mid"), cmt.get("rootMId")});
            if (cursor.getCount() <= 0)
                return false;
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } finally {
            DBHolder.closedb(db);
            DBHolder.closeCursor(cursor);
        }
        return true;
    }

    /**
     * Counts sent comments of the root message by taking the row count of the query's cursor.
     */
    public int exsitCmtCount(String rootMsgIdentity) {
        SQLiteDatabase db = DBHolder.getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("cmt", new String[]{"mid"}, "rootMId=? and status=?", new String[]{rootMsgIdentity, "sent"}, null, null, null);
            return cursor.getCount();
        } finally {
            DBHolder.closedb(db);
            DBHolder.closeCursor(cursor);
        }
    }

    /**
     * Deletes every row of cmt, for all root messages and statuses.
     */
    public void delAllCmt() {
        SQLiteDatabase db = DBHolder.getDatabase();
        try {
            db.beginTransaction();
            db.delete("cmt", null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            DBHolder.closedb(db);
        }
    }

    /**
     * Inserts the map as one row unless a row with the same createTime, createUser, summary and
     * rootMId already exists. Unlike exsitCmt, mid is not compared, so the same text from the same
     * user at the same time under one root is stored once even if the mids differ.
     */
    public long saveCmt(Map<String, String> cmt) {
        SQLiteDatabase db = DBHolder.getDatabase();
        Cursor cursor = null;
        long ret = -1;
        try {
            cursor = db.rawQuery("select * from cmt where createTime=? and createUser=? and summary=? and rootMId=?",
                    new String[]{cmt.get("createTime"), cmt.get("createUser"), cmt.get("summary"), cmt.get("rootMId")});
            // On a duplicate the method returns -1 without opening a transaction; otherwise it
            // returns the new row id from insert.
            if (cursor.getCount() != 0)
                return ret;
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            for (Map.Entry<String, String> e : cmt.entrySet()) {
                cv.put(e.getKey(), e.getValue());
            }
            ret = db.insert("cmt", null, cv);
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            DBHolder.closedb(db);
            DBHolder.closeCursor(cursor);
        }
        return ret;
    }

    /**
     * Removes all comments of one root message, whatever their status.
     */
    public void delCmtByRootMId(String rootMId) {
        SQLiteDatabase db = DBHolder.getDatabase();
        try {
            db.beginTransaction();
            db.delete("cmt", "rootMId=?", new String[]{rootMId});
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            DBHolder.closedb(db);
        }
    }

    /**
     * Removes the comments whose cmtIdentity column equals the given value.
     */
    public void delCmtByCmtIdentity(String cmtId) {
        SQLiteDatabase db = DBHolder.getDatabase();
        try {
            db.beginTransaction();
            db.delete("cmt", "cmtIdentity=?", new String[]{cmtId});
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            DBHolder.closedb(db);
        }
    }
}
