package com.daltavex.sns.db;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.List;
import java.util.Map;

/**
 * Read access to the shared reference data of the app, such as the industry list.
 */
public class PublicDatabaseManager {
    private static PublicDatabaseManager instance = null;

    private PublicDatabaseManager() {
    }

    public static synchronized PublicDatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new PublicDatabaseManager();
        }
        return instance;
    }

    /**
     * The main industries, one row each, with the industry name in the column "industrytype". The
     * rows are copied, so the cursor stays valid after the database is handed back; the caller
     * closes it.
     */
    public Cursor queryMainIndustryList() {
        List<Map<String, String>> rows = DBHolder.queryList("select name from t_mainindustry order by rowid asc");
        MatrixCursor cursor = new MatrixCursor(new String[]{"industrytype"});
        for (Map<String, String> row : rows) {
            cursor.addRow(new Object[]{row.get("name")});
        }
        return cursor;
    }
}
