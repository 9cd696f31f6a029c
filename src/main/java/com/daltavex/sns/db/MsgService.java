package com.daltavex.sns.db;

import android.content.Context;

import org.json.JSONArray;

import com.daltavex.sns.util.AttachUUIDUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The full content of each thing (table msg): form data, attachments, receivers, workflow state.
 * A msg row is found by its local id (the msgId held by news rows) or by rootid, the server's
 * message identity. Rows are maps from column name to string value. Files not yet uploaded are
 * stored with their local id in "path" ("<uuid>,<path>"), uploaded ones with it under
 * "_local_uuid" (AttachUUIDUtil), in the attachments and in the file fields of the content.
 */
public class MsgService {

    private final Context context;

    public MsgService(Context context) {
        this.context = context;
    }

    /** The row with local ids given to its files. */
    private Map<String, String> withLocalIds(Map<String, String> msg) {
        Map<String, String> map = new HashMap<String, String>(msg);
        if (msg.get("attachment") != null) {
            map.put("attachment", AttachUUIDUtil.getMergedAttachments(context, msg.get("attachment"), null, true,
                    AttachUUIDUtil.MERGE_TYPE_MESSAGE));
        }
        String content = msg.get("content");
        if (content != null) {
            try {
                new JSONArray(content);
                map.put("content", AttachUUIDUtil.getMergedAttachments4Form(context, content, null, true));
            } catch (Exception e) {
                // a text message: its content is no form
            }
        }
        return map;
    }

    /**
     * An empty map when no row has this id.
     */
    public Map<String, String> getMsgById(String id) {
        Map<String, String> map = DBHolder.queryMap("select * from msg where id=?", id);
        return map == null ? new HashMap<String, String>() : map;
    }

    /**
     * An empty map when no row has this rootid.
     */
    public Map<String, String> getMsgByRootMsgIdentity(String rootid) {
        Map<String, String> map = DBHolder.queryMap("select * from msg where rootid=? order by id desc", rootid);
        return map == null ? new HashMap<String, String>() : map;
    }

    public boolean notExist(String rootid) {
        return DBHolder.queryInt("select count(*) from msg where rootid=?", rootid) == 0;
    }

    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public long saveMsg(Map<String, String> msg) {
        return DBHolder.insert("msg", withLocalIds(msg));
    }

    public int updateMsg(String id, Map<String, String> msg) {
        return DBHolder.update("msg", withLocalIds(msg), "id=?", id);
    }

    /**
     * conflictAlgorithm is one of the SQLiteDatabase.CONFLICT_* values.
     */
    public int updateMsg(String id, Map<String, String> msg, int conflictAlgorithm) {
        return DBHolder.update("msg", withLocalIds(msg), conflictAlgorithm, "id=?", id);
    }

    public int updateMsgByRootid(String rootid, Map<String, String> msg) {
        return DBHolder.update("msg", withLocalIds(msg), "rootid=?", rootid);
    }

    /**
     * conflictAlgorithm is one of the SQLiteDatabase.CONFLICT_* values.
     */
    public int updateMsgByRootid(String rootid, Map<String, String> msg, int conflictAlgorithm) {
        return DBHolder.update("msg", withLocalIds(msg), conflictAlgorithm, "rootid=?", rootid);
    }

    /**
     * Stores the favorite flag as the text "true" or "false".
     */
    public int updateFavorite(String rootid, boolean favorite) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("favorite", String.valueOf(favorite));
        return DBHolder.update("msg", map, "rootid=?", rootid);
    }

    public int delMsg(String rootid) {
        return DBHolder.delete("msg", "rootid=?", rootid);
    }

    /**
     * Removes every message that is not locked (locked rows are local things still being sent).
     */
    public int delUnLockMsg() {
        return DBHolder.delete("msg", "lock is null or lock<>?", "true");
    }

    /**
     * The local path of the file with this uuid among the message's attachments, or else among the
     * files of its form content. null when the message or the file is not found.
     */
    public String getFilePathFromDatabase(String msgId, String uuid) {
        Map<String, String> msg = getMsgById(msgId);
        String path = null;
        String attachment = msg.get("attachment");
        if (attachment != null) {
            path = AttachUUIDUtil.findFilePathByUUIDFromAttachment(uuid, attachment);
        }
        String content = msg.get("content");
        if (path == null && content != null) {
            path = AttachUUIDUtil.findFilePathByUUIDFromContent(uuid, content);
        }
        return path;
    }
}
