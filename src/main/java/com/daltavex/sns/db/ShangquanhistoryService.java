package com.daltavex.sns.db;

import android.content.Context;

import java.util.Map;

/**
 * The posts of the business circle that the user has opened (shangquan_history).
 */
public class ShangquanhistoryService {

    public ShangquanhistoryService(Context context) {
    }

    /**
     * Stores the opened post as the server sent it; keys that are not columns are left out. A post
     * opened again replaces its earlier row.
     */
    @SuppressWarnings("rawtypes")
    public long saveShangquanhistory(Map post) {
        Map<String, Object> row = ShangquanService.onlyColumns("shangquan_history", post);
        row.remove("id");
        Object msgId = row.get("msgId");
        if (msgId != null) {
            DBHolder.delete("shangquan_history", "msgId=?", String.valueOf(msgId));
        }
        return DBHolder.insert("shangquan_history", row);
    }
}
