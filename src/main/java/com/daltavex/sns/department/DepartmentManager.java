/*
 * Keeps one lazily created instance that reads and deletes rows of the department table through
 * DBHolder. Every method takes a database from DBHolder.getDatabase and hands it back with
 * DBHolder.closedb in a finally block, so it is returned even when the query or delete throws.
 */
package com.daltavex.sns.department;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltavex.sns.db.DBHolder;
import com.daltavex.sns.db.DBOpenHelper.TDepartment;

import java.util.ArrayList;
import java.util.List;

/**
 * The departments of the user's organizations stored on this device (table_department).
 */
public class DepartmentManager {
	private static DepartmentManager instance = null;

	private DepartmentManager() {
	}

	/**
	 * Synchronized so that two threads calling it first still share one instance.
	 */
	public static synchronized DepartmentManager getInstance() {
		if (instance == null) {
			instance = new DepartmentManager();
		}
		return instance;
	}

	/**
	 * The direct sub-departments of parentId in the organization qyescode.
	 */
	public List<DepartmentInfoBean> getDepartmentListByParentOrgId(String parentId, String qyescode) {
		List<DepartmentInfoBean> list = new ArrayList<DepartmentInfoBean>();
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		try {
			// Only the DEPARTMENTID column is selected, so getString(0) below reads the id and
			// each bean carries nothing else.
			cursor = db.query(TDepartment.TABLE_NAME, new String[]{TDepartment.DEPARTMENTID},
					TDepartment.PARENTORGID + "=? and " + TDepartment.QYESCODE + "=?", new String[]{parentId, qyescode},
					null, null, null);
			while (cursor.moveToNext()) {
				DepartmentInfoBean bean = new DepartmentInfoBean();
				bean.setDepartmentid(cursor.getString(0));
				list.add(bean);
			}
		} finally {
			// The cursor is closed before its database is handed back.
			DBHolder.closeCursor(cursor);
			DBHolder.closedb(db);
		}
		return list;
	}

	public void deleteDepartmentByDepartId(String departmentId, String qyescode) {
		delete(TDepartment.DEPARTMENTID + "=? and " + TDepartment.QYESCODE + "=?", new String[]{departmentId, qyescode});
	}

	/**
	 * Removes every stored department of the organization qyescode.
	 */
	public void deleteDepartmentByQyescode(String qyescode) {
		delete(TDepartment.QYESCODE + "=?", new String[]{qyescode});
	}

	/**
	 * The where clause uses ? placeholders bound from args in order, so ids and codes are never
	 * pasted into the SQL.
	 */
	private void delete(String where, String[] args) {
		SQLiteDatabase db = DBHolder.getDatabase();
		try {
			db.delete(TDepartment.TABLE_NAME, where, args);
		} finally {
			DBHolder.closedb(db);
		}
	}
}
