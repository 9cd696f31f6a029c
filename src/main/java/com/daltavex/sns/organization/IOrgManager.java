/*
 * Declares lookups, saves, updates and deletes over the stored organizations, keyed by the
 * qyescode string, plus two role checks. OrganizationActivity treats a null from getOrgInfo as an
 * unknown organization and grants manager rights from isSuperManager or isManager.
 */
package com.daltavex.sns.organization;

import java.util.List;
import java.util.Map;

/**
 * The organizations and subscriptions the user belongs to, as stored on this device.
 */
public interface IOrgManager {

    OrgInfoBean getOrgInfo(String qyescode);

    long save(OrgInfoBean orgInfo);

    void batchedSave(List<OrgInfoBean> orgInfos);

    boolean updateOrgInfo(String qyescode, OrgInfoBean orgInfo);

    boolean updateOrgInfo(String qyescode, Map<String, String> columns);

    void deleteOrgInfoByQyescode(String qyescode);

    void deleteAll();

    List<OrgInfoBean> getAllOrgInfo();

    List<OrgInfoBean> getEnterprisesByOrgType(String orgType);

    List<OrgInfoBean> getEnterprisesByIsSubscriber(String isSubscriber);

    List<OrgInfoBean> getPTeamList();

    boolean isSuperManager(String qyescode);

    boolean isManager(String qyescode);
}
