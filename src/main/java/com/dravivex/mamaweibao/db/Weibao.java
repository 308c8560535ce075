package com.dravivex.mamaweibao.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * This is the contract for DB.
 */
public final class Weibao {

    private static final String SCHEME = "content://";
    public static final String AUTHORITY = "com.dravivex.mamaweibao.provier.Weibao";

    /**
     * Markread Table
     */
    public static final class Markread implements BaseColumns {
        public static final String TABLE_NAME = "mark";

        public static final String IS_READ = "isread";

        private static final String PATH_MARK = "/mark";

        private static final String PATH_MARK_ID = "/mark/";

        /**
         * Index of the id in the URI path segments: for "mark/<id>", segment 0 is "mark" and
         * segment 1 is the id.
         */
        public static final int MARK_ID_PATH_POSITION = 1;

        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY
                + PATH_MARK);

        public static final Uri CONTENT_ID_URI = Uri.parse(SCHEME + AUTHORITY
                + PATH_MARK_ID);

        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY
                + PATH_MARK_ID + "/#");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.eebochian.mmqwb.mark";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.eebochian.mmqwb.mark";

        /**
         * _id is a TEXT primary key, so ids are stored as strings. SQLite still gives each row its
         * own rowid; insert() returns the _id in its URI instead.
         */
        public static final String TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " TEXT NOT NULL,"
                + IS_READ + " INT,"
                + "PRIMARY KEY (" + _ID + "))";
    }
}
