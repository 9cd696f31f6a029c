package com.daltavex.sns.orgmember;

/**
 * A member of an organization (one row of table_orgmember), as DBMTeamMember.queryTeamMembers
 * answers for a team member.
 */
public class OrgMemberInfoBean {
}
