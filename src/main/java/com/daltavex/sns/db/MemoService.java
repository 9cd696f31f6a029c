package com.daltavex.sns.db;

import java.util.HashMap;
import java.util.Map;

/**
 * The remark names (memos) the user has given to other people, one row per loginId in the memo
 * table.
 */
public class MemoService {

    public MemoService() {
    }

    /**
     * Sets the memo of loginId, adding a row when there is none yet.
     */
    public void updateMemoByLoginId(String loginId, String memo) {
        Map<String, String> row = new HashMap<String, String>();
        row.put("memo", memo);
        if (DBHolder.update("memo", row, "loginId=?", loginId) == 0) {
            row.put("loginId", loginId);
            DBHolder.insert("memo", row);
        }
    }

    public void delMemoByLoginId(String loginId) {
        DBHolder.delete("memo", "loginId=?", loginId);
    }
}
