package com.daltavex.sns.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltavex.sns.QYESApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out the database of the current account (DBOpenHelper.DBNAME). Every getDatabase call
 * must be matched by one closedb call; the file is closed when its last user hands it back. When
 * DBNAME changes (login), the next getDatabase opens the new account's file, and the old one is
 * closed once its users are done with it.
 */
public class DBHolder {
    private static DBOpenHelper helper = null;
    private static String helperName = null;
    /** Open databases and how many callers still hold each one. */
    private static final Map<SQLiteDatabase, Integer> users = new HashMap<SQLiteDatabase, Integer>();

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null || !DBOpenHelper.DBNAME.equals(helperName)) {
            helperName = DBOpenHelper.DBNAME;
            helper = DBOpenHelper.createInstance(QYESApplication.getInstance());
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        Integer count = users.get(db);
        users.put(db, count == null ? 1 : count + 1);
        return db;
    }

    public static synchronized void closedb(SQLiteDatabase db) {
        if (db == null)
            return;
        Integer count = users.get(db);
        if (count == null)
            return;
        if (count > 1) {
            users.put(db, count - 1);
        } else {
            users.remove(db);
            db.close();
        }
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static void execSQL(String sql) {
        SQLiteDatabase db = getDatabase();
        try {
            db.execSQL(sql);
        } finally {
            closedb(db);
        }
    }

    public static void execSQL(String sql, Object[] bindArgs) {
        SQLiteDatabase db = getDatabase();
        try {
            db.execSQL(sql, bindArgs);
        } finally {
            closedb(db);
        }
    }

    /**
     * Every row as a map from column name to string value. A null argument can equal no column
     * value, so it gives an empty list.
     */
    static List<Map<String, String>> queryList(String sql, String... args) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        if (hasNull(args))
            return rows;
        SQLiteDatabase db = getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                rows.add(readRow(cursor));
            }
        } finally {
            closeCursor(cursor);
            closedb(db);
        }
        return rows;
    }

    /**
     * The first row, or null when nothing matches.
     */
    static Map<String, String> queryMap(String sql, String... args) {
        if (hasNull(args))
            return null;
        SQLiteDatabase db = getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args);
            if (cursor.moveToNext()) {
                return readRow(cursor);
            }
            return null;
        } finally {
            closeCursor(cursor);
            closedb(db);
        }
    }

    /**
     * The first column of the first row as an int, 0 when nothing matches.
     */
    static int queryInt(String sql, String... args) {
        if (hasNull(args))
            return 0;
        SQLiteDatabase db = getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            closeCursor(cursor);
            closedb(db);
        }
    }

    /**
     * Map keys are used as column names and values are stored as text. Returns the new row id, or
     * -1 when the insert fails.
     */
    static long insert(String table, Map<String, ?> row) {
        SQLiteDatabase db = getDatabase();
        try {
            return db.insert(table, null, toValues(row));
        } finally {
            closedb(db);
        }
    }

    /**
     * Returns the number of rows changed.
     */
    static int update(String table, Map<String, ?> row, String where, String... args) {
        return update(table, row, SQLiteDatabase.CONFLICT_NONE, where, args);
    }

    static int update(String table, Map<String, ?> row, int conflictAlgorithm, String where, String... args) {
        if (hasNull(args) || row.isEmpty())
            return 0;
        SQLiteDatabase db = getDatabase();
        try {
            return db.updateWithOnConflict(table, toValues(row), where, args, conflictAlgorithm);
        } finally {
            closedb(db);
        }
    }

    /**
     * Returns the number of rows removed.
     */
    static int delete(String table, String where, String... args) {
        if (hasNull(args))
            return 0;
        SQLiteDatabase db = getDatabase();
        try {
            return db.delete(table, where, args);
        } finally {
            closedb(db);
        }
    }

    static Map<String, String> readRow(Cursor cursor) {
        Map<String, String> map = new HashMap<String, String>();
        String[] cns = cursor.getColumnNames();
        for (int i = 0; i < cns.length; i++) {
            // A null column is left out, so that containsKey tells whether the row has the value.
            if (!cursor.isNull(i)) {
                map.put(cns[i], cursor.getString(i));
            }
        }
        return map;
    }

    static ContentValues toValues(Map<String, ?> row) {
        ContentValues cv = new ContentValues();
        for (Map.Entry<String, ?> e : row.entrySet()) {
            Object value = e.getValue();
            if (value == null) {
                cv.putNull(e.getKey());
            } else {
                cv.put(e.getKey(), String.valueOf(value));
            }
        }
        return cv;
    }

    private static boolean hasNull(String[] args) {
        if (args == null)
            return false;
        for (String arg : args) {
            if (arg == null)
                return true;
        }
        return false;
    }
}
