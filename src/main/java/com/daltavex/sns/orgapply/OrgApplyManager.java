package com.daltavex.sns.orgapply;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.daltavex.sns.db.DBHolder;
import com.daltavex.sns.db.DBOpenHelper.TOrgApply;
import com.daltavex.sns.organization.OrgInfoBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The organizations the user has applied to join and not yet been accepted by (table orgapply).
 * Each row keeps the organization's details as JSON text.
 */
public class OrgApplyManager {
    private static OrgApplyManager instance = null;

    private OrgApplyManager() {
    }

    public static synchronized OrgApplyManager getInstance() {
        if (instance == null) {
            instance = new OrgApplyManager();
        }
        return instance;
    }

    /**
     * The details stored with the application to qyescode, or null when there is none.
     */
    public OrgInfoBean getOrgApplyInfo(String qyescode) {
        SQLiteDatabase db = DBHolder.getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TOrgApply.TABLE_NAME, new String[]{TOrgApply.ORGINFO}, TOrgApply.QYESCODE + "=?",
                    new String[]{qyescode}, null, null, null);
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                return JSON.parseObject(cursor.getString(0), OrgInfoBean.class);
            }
            return null;
        } finally {
            DBHolder.closeCursor(cursor);
            DBHolder.closedb(db);
        }
    }

    /**
     * The details stored with every application, in the order they were made.
     */
    public List<OrgInfoBean> getAllOrgApplyInfo() {
        List<OrgInfoBean> list = new ArrayList<OrgInfoBean>();
        SQLiteDatabase db = DBHolder.getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TOrgApply.TABLE_NAME, new String[]{TOrgApply.ORGINFO}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                if (cursor.getString(0) != null) {
                    list.add(JSON.parseObject(cursor.getString(0), OrgInfoBean.class));
                }
            }
            return list;
        } finally {
            DBHolder.closeCursor(cursor);
            DBHolder.closedb(db);
        }
    }

    /**
     * Stores the application; an earlier one to the same organization is replaced.
     */
    public void saveOrgApplyInfo(OrgInfoBean orgInfo) {
        SQLiteDatabase db = DBHolder.getDatabase();
        try {
            db.beginTransaction();
            try {
                db.delete(TOrgApply.TABLE_NAME, TOrgApply.QYESCODE + "=?", new String[]{orgInfo.getQyescode()});
                ContentValues values = new ContentValues();
                values.put(TOrgApply.QYESCODE, orgInfo.getQyescode());
                values.put(TOrgApply.ORGINFO, JSON.toJSONString(orgInfo));
                db.insert(TOrgApply.TABLE_NAME, null, values);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            DBHolder.closedb(db);
        }
    }

    public void deleteOrgApplyInfo(String qyescode) {
        SQLiteDatabase db = DBHolder.getDatabase();
        try {
            db.delete(TOrgApply.TABLE_NAME, TOrgApply.QYESCODE + "=?", new String[]{qyescode});
        } finally {
            DBHolder.closedb(db);
        }
    }
}
