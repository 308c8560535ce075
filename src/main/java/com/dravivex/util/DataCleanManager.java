/*
 * Empties folders recursively while keeping the folders themselves; a failed deletion is ignored
 * and the walk goes on.
 */
package com.dravivex.util;

import android.content.Context;

import java.io.File;

/**
 * Removes data an older version of the app left behind.
 */
public class DataCleanManager {

    /**
     * Empties the app's internal and external caches and each given folder (the folders stay).
     * Preferences and databases are kept.
     */
    public static void cleanApplicationData(Context context, String... filePaths) {
        deleteContents(context.getCacheDir());
        // getExternalCacheDir can return null when external storage is unavailable; deleteContents
        // skips a null folder.
        deleteContents(context.getExternalCacheDir());
        if (filePaths != null) {
            for (String path : filePaths) {
                if (path != null) deleteContents(new File(path));
            }
        }
    }

    private static void deleteContents(File dir) {
        if (dir == null || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error, so such a folder is left untouched.
        if (files == null) return;
        for (File f : files) {
            // Children go first because File.delete cannot remove a folder that still has entries.
            if (f.isDirectory()) deleteContents(f);
            f.delete();
        }
    }
}
