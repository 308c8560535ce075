/*
 * Serves a single SQLite table of read marks, each a text _id with an isread flag, through the
 * ContentProvider interface. A static UriMatcher sorts incoming URIs into the table URI and the
 * numeric item URI, and every operation branches on that match. Query and insert accept only the
 * table URI, while delete and update also accept an item URI whose id is added to the WHERE
 * clause. All operations go through one DatabaseHelper, which is created in onCreate when the
 * system starts the provider, or in the Context constructor when the class is built directly.
 */
package com.dravivex.mamaweibao.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

public class WeibaoDB extends ContentProvider {
    /**
     * Codes returned by mUriMatcher: 1 for the table path, and 2 for the table path followed by a
     * numeric id.
     */
    private static final int MARK_READ = 1;
    private static final int MARK_READ_ID = 2;
    private static final UriMatcher mUriMatcher;
    /**
     * Maps each allowed column to itself, so a query can name only _id and isread, and a null
     * projection selects both.
     */
    private static HashMap<String, String> mMarkreadMap;

    private static final String DATABASE_NAME = "weibao.db";
    /**
     * Raising this makes DatabaseHelper.onUpgrade drop and rebuild the table, which loses all
     * stored marks.
     */
    private static final int DATABASE_VERSION = 1;

    private DatabaseHelper mDbHelper;

    private static WeibaoDB instance = null;

    /**
     * Used when the system instantiates the provider; mDbHelper stays null until onCreate runs.
     */
    public WeibaoDB() {
    }

    /**
     * Builds the helper directly, so an instance made this way can use clearData without onCreate
     * being called.
     */
    public WeibaoDB(Context context) {
        mDbHelper = new DatabaseHelper(context);
    }

    /**
     * 获得DB实例.
     *
     * @return WeibaoDB instance
     */
    public static WeibaoDB getInstance(Context context) {
        // While instance is null, each call returns a newly built WeibaoDB with its own
        // DatabaseHelper. A stored instance is returned only if instance has been set.
        if (null == instance) {
            return new WeibaoDB(context);
        }
        return instance;
    }


    static {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The "#" wildcard matches only numeric segments, so an item URI such as mark/abc matches
        // nothing and is rejected as an unknown URI.
        mUriMatcher.addURI(Weibao.AUTHORITY, Weibao.Markread.TABLE_NAME, MARK_READ);
        mUriMatcher.addURI(Weibao.AUTHORITY, Weibao.Markread.TABLE_NAME + "/#", MARK_READ_ID);

        mMarkreadMap = new HashMap<String, String>();
        mMarkreadMap.put(Weibao.Markread._ID, Weibao.Markread._ID);
        mMarkreadMap.put(Weibao.Markread.IS_READ, Weibao.Markread.IS_READ);
    }

    static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(Weibao.Markread.TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops and recreates the table, so an upgrade discards every read mark instead of
            // migrating it.
            if (newVersion > oldVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + Weibao.Markread.TABLE_NAME);
                db.execSQL(Weibao.Markread.TABLE_SQL);
            }
        }
    }

    @Override
    public boolean onCreate() {
        // Returns true without opening the database; SQLiteOpenHelper creates or opens the file on
        // the first getReadableDatabase or getWritableDatabase call.
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    public void clearData() {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Deletes every row but keeps the table, then closes the database. No change notification
        // is sent, so open cursors are not told about the change.
        db.execSQL("DELETE FROM " + Weibao.Markread.TABLE_NAME);
        db.close();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count;
        String rowId;
        switch (mUriMatcher.match(uri)) {
            case MARK_READ:
                count = db.delete(Weibao.Markread.TABLE_NAME, selection,
                        selectionArgs);
                break;
            case MARK_READ_ID:
                // Path segment 0 is "mark" and segment 1 is the id, which is placed into the SQL
                // text. A caller's selection is joined with AND, so both conditions must hold:
                // mark/7 with "isread=1" gives "_id = 7 AND isread=1".
                rowId = uri.getPathSegments().get(1);
                count = db.delete(Weibao.Markread.TABLE_NAME, Weibao.Markread._ID
                                + " = " + rowId
                                + (selection != null ? " AND " + selection : ""),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Unlike update, delete sends no change notification.
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String retval;
        switch (mUriMatcher.match(uri)) {
            case MARK_READ:
                retval = Weibao.Markread.CONTENT_TYPE;
                break;
            case MARK_READ_ID:
                retval = Weibao.Markread.CONTENT_ITEM_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return retval;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        String tableName;
        Uri contentUri;
        long rowId;
        if (initialValues != null) {
            // Copies the caller's values so the caller's object is left unchanged; a null argument
            // becomes an empty set.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        switch (mUriMatcher.match(uri)) {
            case MARK_READ:
                tableName = Weibao.Markread.TABLE_NAME;
                contentUri = Weibao.Markread.CONTENT_ID_URI;
                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                rowId = db.insert(tableName, null, values);
                // SQLiteDatabase.insert returns -1 on failure, for example a duplicate _id under
                // the primary key or a missing _id under NOT NULL, and that failure becomes the
                // SQLException below.
                if (rowId > 0) {
                    // The item URI carries the row's _id, which the item URIs match, not its rowid.
                    Uri euri = Uri.withAppendedPath(contentUri, values.getAsString(Weibao.Markread._ID));
                    getContext().getContentResolver().notifyChange(euri, null);
                    return euri;
                }
                throw new SQLException("Failed to insert row into " + uri);
            case MARK_READ_ID:
                contentUri = Weibao.Markread.CONTENT_ID_URI;
                break;
            default:
                break;
        }
        // Only the table URI supports inserts
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (mUriMatcher.match(uri)) {
            case MARK_READ:
                qb.setTables(Weibao.Markread.TABLE_NAME);
                qb.setProjectionMap(mMarkreadMap);
                SQLiteDatabase db = mDbHelper.getReadableDatabase();
                Cursor c = qb.query(db, projection, selection, selectionArgs, null,
                        null, sortOrder);
                // Registers the cursor for change notifications on the requested URI, which insert
                // and update signal through the content resolver.
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;
            case MARK_READ_ID:
                qb.setTables(Weibao.Markread.TABLE_NAME);
                qb.setProjectionMap(mMarkreadMap);
                qb.appendWhere(Weibao.Markread._ID + "=" + uri.getPathSegments().get(1));
                break;
            default:
                break;
        }
        // Only the table URI is queried
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count;
        String rowId;
        switch (mUriMatcher.match(uri)) {
            case MARK_READ:
                count = db.update(Weibao.Markread.TABLE_NAME, values, selection,
                        selectionArgs);
                break;
            case MARK_READ_ID:
                rowId = uri.getPathSegments().get(1);
                count = db.update(Weibao.Markread.TABLE_NAME, values, Weibao.Markread._ID
                        + "=" + rowId
                        + (selection != null ? " AND " + selection : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The notification goes out for the given URI even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

}
