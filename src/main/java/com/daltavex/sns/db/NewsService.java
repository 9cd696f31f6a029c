package com.daltavex.sns.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.service.SyncNoteService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The thing lists: news (every thing shown in the list), mynews (things I created),
 * news_history (things I opened) and the sync queue (syncqueue) that SyncNoteService works off.
 * Rows are maps from column name to string value; map keys given to the save and update methods
 * are used as column names.
 */
public class NewsService {
    /** At most this many rows are kept in news and in mynews by deleteOverloadRows. */
    private static final int MAX_ROWS = 100;
    private static NewsService instance = null;

    public NewsService(Context context) {
    }

    public static synchronized NewsService getInstance() {
        if (instance == null) {
            instance = new NewsService(QYESApplication.getInstance());
        }
        return instance;
    }

    /**
     * Newest update first.
     */
    public List<Map<String, String>> getAllNews() {
        return DBHolder.queryList("select * from news order by cast(updateTime as integer) desc, id desc");
    }

    public List<Map<String, String>> getMyNews() {
        return DBHolder.queryList("select * from mynews order by cast(updateTime as integer) desc, id desc");
    }

    /**
     * The news rows that are also in mynews: matched by rootid, or by msgId for things not yet on
     * the server (no rootid). Newest update first.
     */
    public List<Map<String, String>> getAllNewsInMyNews() {
        return DBHolder.queryList("select * from news where (rootid is not null and rootid in (select rootid from mynews where rootid is not null))"
                + " or (rootid is null and msgId in (select msgId from mynews where rootid is null))"
                + " order by cast(updateTime as integer) desc, id desc");
    }

    /**
     * Copies every mynews row that news does not hold yet (same rootid, or same msgId when there
     * is no rootid) into news.
     */
    public void addMyNewsToNews() {
        List<Map<String, String>> myNews = getMyNews();
        SQLiteDatabase db = DBHolder.getDatabase();
        try {
            db.beginTransaction();
            try {
                for (Map<String, String> row : myNews) {
                    String rootid = row.get("rootid");
                    boolean exists;
                    if (rootid != null) {
                        exists = DBHolder.queryInt("select count(*) from news where rootid=?", rootid) > 0;
                    } else {
                        exists = DBHolder.queryInt("select count(*) from news where rootid is null and msgId=?", row.get("msgId")) > 0;
                    }
                    if (!exists) {
                        Map<String, String> copy = new HashMap<String, String>(row);
                        copy.remove("id");
                        db.insert("news", null, DBHolder.toValues(copy));
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            DBHolder.closedb(db);
        }
    }

    /**
     * Keeps the MAX_ROWS most recently updated rows of news and of mynews. Locked rows (things
     * still being written or sent) are never removed.
     */
    public void deleteOverloadRows() {
        DBHolder.execSQL("delete from news where (lock is null or lock<>?) and id not in"
                + " (select id from news order by cast(updateTime as integer) desc, id desc limit ?)", new Object[]{"true", MAX_ROWS});
        DBHolder.execSQL("delete from mynews where (lock is null or lock<>?) and id not in"
                + " (select id from mynews order by cast(updateTime as integer) desc, id desc limit ?)", new Object[]{"true", MAX_ROWS});
    }

    /**
     * null when no row has this id.
     */
    public Map<String, String> getNewsById(String id) {
        return DBHolder.queryMap("select * from news where id=?", id);
    }

    public Map<String, String> getNewsByMsgId(String msgId) {
        return DBHolder.queryMap("select * from news where msgId=? order by id desc", msgId);
    }

    public Map<String, String> getNewsByRootMsgIdentity(String rootid) {
        return DBHolder.queryMap("select * from news where rootid=? order by id desc", rootid);
    }

    public Map<String, String> getMyNewsByRootMsgIdentity(String rootid) {
        return DBHolder.queryMap("select * from mynews where rootid=?", rootid);
    }

    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public long saveNews(Map<String, String> news) {
        return DBHolder.insert("news", news);
    }

    /**
     * rootid is unique in mynews, so a second row with the same rootid gives -1.
     */
    public long saveMyNews(Map<String, String> news) {
        return DBHolder.insert("mynews", news);
    }

    /**
     * Records an opened thing in news_history. An earlier entry for the same rootid is replaced,
     * so each thing is listed once, with its last state.
     */
    public long saveMyNewsHistory(Map<String, String> news) {
        Map<String, String> row = new HashMap<String, String>(news);
        row.remove("id");
        String rootid = row.get("rootid");
        if (rootid != null) {
            DBHolder.delete("news_history", "rootid=?", rootid);
        }
        return DBHolder.insert("news_history", row);
    }

    /**
     * Saves each row into news: a row whose rootid is already stored updates that row, any other
     * is inserted. Each map gets the id of its stored row, and the same list is returned.
     */
    public List<Map<String, String>> batchSavingNews(List<Map<String, String>> list) {
        SQLiteDatabase db = DBHolder.getDatabase();
        try {
            db.beginTransaction();
            try {
                for (Map<String, String> map : list) {
                    String rootid = map.get("rootid");
                    Map<String, String> old = rootid == null ? null : getNewsByRootMsgIdentity(rootid);
                    if (old != null) {
                        String id = old.get("id");
                        Map<String, String> values = new HashMap<String, String>(map);
                        values.remove("id");
                        db.update("news", DBHolder.toValues(values), "id=?", new String[]{id});
                        map.put("id", id);
                    } else {
                        long id = db.insert("news", null, DBHolder.toValues(map));
                        map.put("id", String.valueOf(id));
                    }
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

    public int updateNews(String rootid, Map<String, String> news) {
        return DBHolder.update("news", news, "rootid=?", rootid);
    }

    public int updateNewsByRootId(String rootid, Map<String, String> news) {
        return DBHolder.update("news", news, "rootid=?", rootid);
    }

    public int updateNewsByMsgId(String msgId, Map<String, String> news) {
        return DBHolder.update("news", news, "msgId=?", msgId);
    }

    public int updateMyNews(String rootid, Map<String, String> news) {
        return DBHolder.update("mynews", news, "rootid=?", rootid);
    }

    public int updateMyNewsByRootId(String rootid, Map<String, String> news) {
        return DBHolder.update("mynews", news, "rootid=?", rootid);
    }

    public int updateMyNewsByMsgId(String msgId, Map<String, String> news) {
        return DBHolder.update("mynews", news, "msgId=?", msgId);
    }

    /**
     * Sets the unread count of the thing with this rootid.
     */
    public int updateCountOfNews(String rootid, String count) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("unread", count);
        return DBHolder.update("news", map, "rootid=?", rootid);
    }

    public int updateCountOfNewsById(String id, String count) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("unread", count);
        return DBHolder.update("news", map, "id=?", id);
    }

    public boolean newsExists(String rootid) {
        return DBHolder.queryInt("select count(*) from news where rootid=?", rootid) > 0;
    }

    public boolean myNewsExists(String rootid) {
        return DBHolder.queryInt("select count(*) from mynews where rootid=?", rootid) > 0;
    }

    public boolean newsExistsByMsgId(String msgId) {
        return DBHolder.queryInt("select count(*) from news where msgId=?", msgId) > 0;
    }

    public boolean myNewsExistsByMsgId(String msgId) {
        return DBHolder.queryInt("select count(*) from mynews where msgId=?", msgId) > 0;
    }

    public int delNewsByRootId(String rootid) {
        return DBHolder.delete("news", "rootid=?", rootid);
    }

    public int delNewsByMsgId(String msgId) {
        return DBHolder.delete("news", "msgId=?", msgId);
    }

    public int delMyNewsByRootId(String rootid) {
        return DBHolder.delete("mynews", "rootid=?", rootid);
    }

    public int delMyNewsByMsgId(String msgId) {
        return DBHolder.delete("mynews", "msgId=?", msgId);
    }

    /**
     * Removes every news row that is not locked (locked rows are local things still being sent).
     */
    public int delUnLockNews() {
        return DBHolder.delete("news", "lock is null or lock<>?", "true");
    }

    public int delUnLockMyNews() {
        return DBHolder.delete("mynews", "lock is null or lock<>?", "true");
    }

    /**
     * Removes a thing that never reached the server: its news row, the mynews rows and the msg row
     * of its message. Returns false, removing nothing, while the message still has a task in the
     * sync queue.
     */
    public boolean deleteUnSyncedNews(String id) {
        Map<String, String> news = getNewsById(id);
        if (news == null) {
            return true;
        }
        String msgId = news.get("msgId");
        synchronized (SyncNoteService.obj) {
            if (msgId != null && DBHolder.queryInt("select count(*) from syncqueue where msgId=?", msgId) > 0) {
                return false;
            }
            DBHolder.delete("news", "id=?", id);
            if (msgId != null && !"-1".equals(msgId)) {
                DBHolder.delete("mynews", "msgId=?", msgId);
                DBHolder.delete("msg", "id=?", msgId);
            }
        }
        return true;
    }

    /**
     * Queues a task (keys type, msgId, cmtId, status) for SyncNoteService and wakes it. A task
     * equal to one still waiting (same type, msgId and cmtId, status unhandled) is not queued
     * twice.
     */
    public void tryAddSync(Map<String, String> sync) {
        synchronized (SyncNoteService.obj) {
            String cmtId = sync.get("cmtId") == null ? "" : sync.get("cmtId");
            String type = sync.get("type") == null ? "" : sync.get("type");
            String msgId = sync.get("msgId") == null ? "" : sync.get("msgId");
            int waiting = DBHolder.queryInt("select count(*) from syncqueue where ifnull(type,'')=? and ifnull(msgId,'')=?"
                    + " and ifnull(cmtId,'')=? and status=?", type, msgId, cmtId, "unhandled");
            if (waiting == 0) {
                DBHolder.insert("syncqueue", sync);
            }
        }
        SyncNoteService.setHasMessage();
    }

    /**
     * The oldest waiting task, or null when none waits.
     */
    public Map<String, String> getSync() {
        return DBHolder.queryMap("select * from syncqueue where status=? order by id asc limit 1", "unhandled");
    }

    public int updateStatusOfSync(String id, String status) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("status", status);
        return DBHolder.update("syncqueue", map, "id=?", id);
    }

    public int delSync(String id) {
        return DBHolder.delete("syncqueue", "id=?", id);
    }

    /**
     * How many message tasks are still queued for this message.
     */
    public int getCountOfSyncByMsgId(String msgId) {
        return DBHolder.queryInt("select count(*) from syncqueue where msgId=? and type=?", msgId, "message");
    }
}
