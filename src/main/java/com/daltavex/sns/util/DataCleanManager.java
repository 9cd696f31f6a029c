package com.daltavex.sns.util;

import android.content.Context;

import java.io.File;

/**
 * Removes the app's cached and stored files. The databases and shared preferences are left to
 * their owners (DBOpenHelper rebuilds its tables and keeps the login values itself).
 */
public class DataCleanManager {

    /**
     * Deletes everything under the internal cache, the external cache and the files directory.
     */
    public static void cleanAllData(Context context) {
        deleteFilesIn(context.getCacheDir());
        deleteFilesIn(context.getExternalCacheDir());
        deleteFilesIn(context.getFilesDir());
    }

    private static void deleteFilesIn(File dir) {
        if (dir == null || !dir.isDirectory())
            return;
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory()) {
                deleteFilesIn(file);
            }
            file.delete();
        }
    }
}
