package com.daltavex.sns.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the table managers over the current account's database. The database is opened by init
 * and kept open; when DBOpenHelper.DBNAME changes (another account logs in), the next getter
 * hands the old file back and builds the managers over the new one.
 */
public class DatabaseManager implements IDatabaseManager {
    private static DatabaseManager instance = null;

    private SQLiteDatabase db;
    private String dbName;
    private IDBMOrganization dbmOrganization;
    private IDBMTeamMember dbmTeamMember;

    private DatabaseManager() {
    }

    /**
     * Called once from QYESApplication.onCreate.
     */
    public static synchronized void init() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        instance.open();
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            init();
        }
        return instance;
    }

    private synchronized void open() {
        if (db == null || !db.isOpen() || !DBOpenHelper.DBNAME.equals(dbName)) {
            if (db != null) {
                DBHolder.closedb(db);
            }
            dbName = DBOpenHelper.DBNAME;
            db = DBHolder.getDatabase();
            dbmOrganization = new DBMOrganization(db);
            dbmTeamMember = new DBMTeamMember(db);
        }
    }

    @Override
    public synchronized IDBMOrganization getDBMOrganization() {
        open();
        return dbmOrganization;
    }

    @Override
    public synchronized IDBMTeamMember getDBMTeamMember() {
        open();
        return dbmTeamMember;
    }
}
