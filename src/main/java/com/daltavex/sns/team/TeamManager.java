package com.daltavex.sns.team;

import android.database.sqlite.SQLiteDatabase;

import com.daltavex.sns.db.DBHolder;
import com.daltavex.sns.db.DBOpenHelper.TTeam;

/**
 * The teams of the user's organizations stored on this device (table_team).
 */
public class TeamManager {
    private static TeamManager instance = null;

    private TeamManager() {
    }

    public static synchronized TeamManager getInstance() {
        if (instance == null) {
            instance = new TeamManager();
        }
        return instance;
    }

    /**
     * Removes every stored team of the organization tqyescode.
     */
    public void deleteAllTeamInfo(String tqyescode) {
        SQLiteDatabase db = DBHolder.getDatabase();
        try {
            db.delete(TTeam.TABLE_NAME, TTeam.TQYESCODE + "=?", new String[]{tqyescode});
        } finally {
            DBHolder.closedb(db);
        }
    }
}
