package com.daltavex.sns.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Local store of contacts: the cached cards (bizcard_info, and bizcard_info_org for a person's
 * place in an organization), the friend card list (biscard), the contacts cache (friend), recent
 * contacts (recent_contact) and friend requests (newFriends). Rows come back as maps from column
 * name to string value.
 */
public class FriendService {

    private static final String[] FRIEND_COLUMNS = {"tLoginId", "tQyescode", "loginId", "qyescode", "name",
            "deptId", "type", "pyszm", "orgId", "position"};

    public FriendService(Context context) {
    }

    /**
     * The cached card of loginId, or null when none is stored. bindPhone is the bound mobile
     * number (mobile_phone), "" when there is none.
     */
    public Map<String, String> getPersonalBizcardInfo(String loginId) {
        Map<String, String> map = DBHolder.queryMap("select * from bizcard_info where loginId=?", loginId);
        if (map != null) {
            String mobile = map.get("mobile_phone");
            map.put("bindPhone", mobile == null ? "" : mobile);
        }
        return map;
    }

    /**
     * Map keys are bizcard_info column names.
     */
    public void updateBizcardInfo(String loginId, Map<String, String> map) {
        DBHolder.update("bizcard_info", map, "loginId=?", loginId);
    }

    /**
     * The stored department, position and admin flags of the member tLoginId, or null.
     */
    public Map<String, String> getBizcardInfoOfOrgByTLogindId(String tLoginId) {
        return DBHolder.queryMap("select * from bizcard_info_org where tLoginId=?", tLoginId);
    }

    /**
     * Map keys are bizcard_info_org column names (deptId, deptName, position, isAdmin).
     */
    public void updateBizcardInfoInOrg(String tLoginId, Map<String, String> map) {
        DBHolder.update("bizcard_info_org", map, "tLoginId=?", tLoginId);
    }

    /**
     * Updates one friend request, found by its row id.
     */
    public void updateNewFriendById(Map<String, String> map, String id) {
        DBHolder.update("newFriends", map, "id=?", id);
    }

    /**
     * Replaces the stored friend requests with these (maps of newFriends columns; id is the
     * server's id of the request).
     */
    public void replaceNewFriends(List<Map<String, String>> newFriends) {
        SQLiteDatabase db = DBHolder.getDatabase();
        try {
            db.beginTransaction();
            try {
                db.delete("newFriends", null, null);
                for (Map<String, String> newFriend : newFriends) {
                    db.insert("newFriends", null, DBHolder.toValues(newFriend));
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
     * Every stored friend request, newest first.
     */
    public List<Map<String, String>> getAllNewFriends() {
        return DBHolder.queryList("select * from newFriends order by id desc");
    }

    /**
     * Stores one friend card from an addFriendRequest answer: name, loginId, cpcode (the
     * friend's qyescode) and capital (the initial letter).
     */
    public long saveBisCard(Map<String, String> map) {
        Map<String, String> card = new HashMap<String, String>();
        card.put("loginId", map.get("loginId"));
        card.put("name", map.get("name"));
        card.put("qyescode", map.get("cpcode"));
        card.put("pyszm", map.get("capital"));
        return DBHolder.insert("biscard", card);
    }

    public boolean bisCardExistByLoginId(String loginId) {
        return DBHolder.queryInt("select count(*) from biscard where loginId=?", loginId) > 0;
    }

    public void deleteAllBisCard() {
        DBHolder.delete("biscard", null);
    }

    /**
     * Stores every card in one transaction. Map keys are biscard column names.
     */
    public void batchSaveBizcards(List<Map<String, String>> bizcards) {
        SQLiteDatabase db = DBHolder.getDatabase();
        try {
            db.beginTransaction();
            try {
                for (Map<String, String> bizcard : bizcards) {
                    db.insert("biscard", null, DBHolder.toValues(bizcard));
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
     * Every friend card, ordered by initial letter and then name.
     */
    public List<Map<String, String>> getAllBisCards() {
        return DBHolder.queryList("select * from biscard order by pyszm asc, name asc");
    }

    /**
     * Stores one contact from an addFriendRequest answer: text (name), loginId, cpcode (the
     * friend's qyescode) and pyszm.
     */
    public long saveFriend(Map<String, String> map) {
        Map<String, String> friend = new HashMap<String, String>();
        friend.put("loginId", map.get("loginId"));
        friend.put("qyescode", map.get("cpcode"));
        friend.put("name", map.get("text"));
        friend.put("pyszm", map.get("pyszm"));
        return DBHolder.insert("friend", friend);
    }

    public void deleteAllFriend() {
        DBHolder.delete("friend", null);
    }

    /**
     * Records that the given people were just used as receivers. Each one's usedTime is stored on
     * its friend row, and it moves to the top of the recent contacts of its organization
     * (tQyescode): an earlier entry for the same person is replaced by a new one.
     */
    public void batchUpdatingFriend(List<Map<String, String>> people) {
        SQLiteDatabase db = DBHolder.getDatabase();
        try {
            db.beginTransaction();
            try {
                for (Map<String, String> person : people) {
                    String loginId = person.get("loginId");
                    String tQyescode = person.get("tQyescode");
                    String type = person.get("type");
                    if (loginId == null || tQyescode == null || type == null) {
                        continue;
                    }
                    ContentValues cv = new ContentValues();
                    for (String column : FRIEND_COLUMNS) {
                        if (person.containsKey(column)) {
                            cv.put(column, person.get(column));
                        }
                    }
                    if (person.get("usedTime") != null) {
                        ContentValues used = new ContentValues();
                        used.put("usedTime", person.get("usedTime"));
                        db.update("friend", used, "loginId=? and tQyescode=? and type=?",
                                new String[]{loginId, tQyescode, type});
                    }
                    db.delete("recent_contact", "loginId=? and tQyescode=? and type=?",
                            new String[]{loginId, tQyescode, type});
                    db.insert("recent_contact", null, cv);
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
     * The recent contacts of one organization (or of the personal account), most recent first.
     */
    public List<Map<String, String>> getRecentContactsByTQyescode(String tQyescode) {
        return DBHolder.queryList("select * from recent_contact where tQyescode=? order by id desc", tQyescode);
    }

    public void deleteAllRecentContacts() {
        DBHolder.delete("recent_contact", null);
    }
}
