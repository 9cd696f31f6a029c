/*
 * Declares what callers of the current account's database can reach: an organization manager and a
 * team-member manager, fetched once and then used through their methods, which find organizations
 * by qyescode and team members by team id together with qyescode.
 */
package com.daltavex.sns.db;

import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.orgmember.OrgMemberInfoBean;
import com.daltavex.sns.teammember.TeamMemberInfo;

import java.util.List;
import java.util.Map;

/**
 * Access to the table managers of the current account's database.
 */
public interface IDatabaseManager {

    IDBMOrganization getDBMOrganization();

    IDBMTeamMember getDBMTeamMember();

    /**
     * Organizations (table_organization) and teams (table_pteam).
     */
    interface IDBMOrganization {
        long save(OrgInfoBean orgInfo);

        OrgInfoBean query(String qyescode);

        void delete(String qyescode);

        boolean update(String qyescode, OrgInfoBean orgInfoBean);

        void deleteAll();

        void deleteSubscription();

        void batchedSave(List<OrgInfoBean> beans);

        List<OrgInfoBean> getAllOrgInfo();

        List<OrgInfoBean> getEnterprisesByOrgType(String isWorkAcountJiaruStatus);

        List<OrgInfoBean> getEnterprisesByIsSubscriber(String isWorkAcountJiaruStatus);

        boolean isSupperManger(String qyesCode);

        boolean isManager(String qyesCode);

        /**
         * Looks an organization up by brmcomid instead of by qyescode.
         */
        OrgInfoBean getOrgInfoByCompanyId(String brmcomid);

        boolean updateOrgInfo(String qyescode, Map<String, String> columns);

        /**
         * This and the three methods after it act on teams, apart from the organization methods
         * above.
         */
        void batchedSavePteam(List<OrgInfoBean> beans);

        void deleteAllPteam();

        List<OrgInfoBean> getPTeamList();

        void deletePteam(String pteamNo);
    }

    /**
     * Team members (table_teammember).
     */
    interface IDBMTeamMember {
        void saveTeamMember(TeamMemberInfo teamMemberInfo);

        List<TeamMemberInfo> queryTeamMembers(String teamId, String qyescode);

        /**
         * Unlike the list overload, this returns one OrgMemberInfoBean for the given member.
         */
        OrgMemberInfoBean queryTeamMembers(TeamMemberInfo teamMemInfo);

        void deleteTeamMember(TeamMemberInfo teamMemberInfo);

        /**
         * Takes qyescode before teamId, the reverse order of queryTeamMembers.
         */
        void deleteAllTeamMember(String qyescode, String teamId);
    }
}
