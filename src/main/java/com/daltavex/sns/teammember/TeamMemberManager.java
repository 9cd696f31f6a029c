package com.daltavex.sns.teammember;

import com.daltavex.sns.db.DatabaseManager;
import com.daltavex.sns.db.IDatabaseManager;

/**
 * The members of the user's teams stored on this device (table_teammember). Every call is handed
 * to the DBMTeamMember of the current account's database.
 */
public class TeamMemberManager {
    private static TeamMemberManager instance = null;

    private TeamMemberManager() {
    }

    public static synchronized TeamMemberManager getInstance() {
        if (instance == null) {
            instance = new TeamMemberManager();
        }
        return instance;
    }

    private IDatabaseManager.IDBMTeamMember dbm() {
        return DatabaseManager.getInstance().getDBMTeamMember();
    }

    public void saveTeamMember(TeamMemberInfo teamMemberInfo) {
        dbm().saveTeamMember(teamMemberInfo);
    }

    public void deleteTeamMember(TeamMemberInfo teamMemberInfo) {
        dbm().deleteTeamMember(teamMemberInfo);
    }

    public void deleteAllTeamMember(String qyescode, String teamId) {
        dbm().deleteAllTeamMember(qyescode, teamId);
    }
}
