package com.daltavex.sns.organization;

import com.daltavex.sns.db.DatabaseManager;
import com.daltavex.sns.db.IDatabaseManager;

import java.util.List;
import java.util.Map;

/**
 * Organizations and subscriptions of the current account. The rows live in table_organization
 * (and the teams in table_pteam); every call is handed to the DBMOrganization of the current
 * account's database.
 */
public class OrgManager implements IOrgManager {
    private static OrgManager instance = null;

    public OrgManager() {
    }

    public static synchronized OrgManager getInstance() {
        if (instance == null) {
            instance = new OrgManager();
        }
        return instance;
    }

    private IDatabaseManager.IDBMOrganization dbm() {
        return DatabaseManager.getInstance().getDBMOrganization();
    }

    /**
     * The stored organization, or null when the account is not in it.
     */
    @Override
    public OrgInfoBean getOrgInfo(String qyescode) {
        return dbm().query(qyescode);
    }

    /**
     * Returns the new row id, or -1.
     */
    @Override
    public long save(OrgInfoBean orgInfo) {
        return dbm().save(orgInfo);
    }

    @Override
    public void batchedSave(List<OrgInfoBean> orgInfos) {
        dbm().batchedSave(orgInfos);
    }

    /**
     * Writes the organization's descriptive fields (name, address, industry, permissions ...).
     */
    @Override
    public boolean updateOrgInfo(String qyescode, OrgInfoBean orgInfo) {
        return dbm().update(qyescode, orgInfo);
    }

    /**
     * Map keys are table_organization column names. True when the organization was stored.
     */
    @Override
    public boolean updateOrgInfo(String qyescode, Map<String, String> columns) {
        return dbm().updateOrgInfo(qyescode, columns);
    }

    @Override
    public void deleteOrgInfoByQyescode(String qyescode) {
        dbm().delete(qyescode);
    }

    @Override
    public void deleteAll() {
        dbm().deleteAll();
    }

    @Override
    public List<OrgInfoBean> getAllOrgInfo() {
        return dbm().getAllOrgInfo();
    }

    /**
     * "1" gives the organizations (every type but 3), "3" the subscriptions.
     */
    @Override
    public List<OrgInfoBean> getEnterprisesByOrgType(String orgType) {
        return dbm().getEnterprisesByOrgType(orgType);
    }

    /**
     * "true" or "false".
     */
    @Override
    public List<OrgInfoBean> getEnterprisesByIsSubscriber(String isSubscriber) {
        return dbm().getEnterprisesByIsSubscriber(isSubscriber);
    }

    @Override
    public List<OrgInfoBean> getPTeamList() {
        return dbm().getPTeamList();
    }

    @Override
    public boolean isSuperManager(String qyescode) {
        return dbm().isSupperManger(qyescode);
    }

    @Override
    public boolean isManager(String qyescode) {
        return dbm().isManager(qyescode);
    }
}
