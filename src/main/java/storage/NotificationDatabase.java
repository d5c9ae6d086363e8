package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.NotificationRecord;

/**
 * The notification manager's SQLite database. tbl_notification holds the captured notifications
 * and tbl_allow_notification the per-app allow flag (1 allowed, 0 blocked).
 *
 * open and close are counted: screens and services each open it once and close it once, and the
 * connection is closed only when the last of them has closed it. Every method is synchronized, so
 * callers on background threads (RxJava io, AsyncTask) and the main thread do not race a close.
 */
public class NotificationDatabase {

    private static final String DATABASE_NAME = "notification_manager.db";
    private static final int DATABASE_VERSION = 1;
    /** Rows returned by one getPage call. */
    private static final int PAGE_SIZE = 50;

    private static NotificationDatabase instance;

    private final Context appContext;
    private final Helper helper;
    private int openCount = 0;

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE tbl_notification ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "packagename TEXT, "
                    + "title TEXT, "
                    + "subtitle TEXT, "
                    + "datetime TEXT, "
                    + "nkey TEXT, "
                    + "postid INTEGER)");
            db.execSQL("CREATE TABLE tbl_allow_notification ("
                    + "packagename TEXT, "
                    + "allowed INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private NotificationDatabase(Context appContext) {
        this.appContext = appContext;
        this.helper = new Helper(appContext);
    }

    /**
     * Returns the shared instance. It is rebuilt when the application context changes, which
     * happens when a new Application is created (each test creates one).
     */
    public static synchronized NotificationDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            if (instance != null) {
                NotificationDatabase old = instance;
                synchronized (old) {
                    old.helper.close();
                }
            }
            instance = new NotificationDatabase(appContext);
        }
        return instance;
    }

    /**
     * Opens the connection, or counts one more user of the open one.
     */
    public synchronized void open() {
        openCount++;
        helper.getWritableDatabase();
    }

    /**
     * Counts one user less, and closes the connection once nobody holds it open.
     */
    public synchronized void close() {
        if (openCount > 0) {
            openCount--;
        }
        if (openCount == 0) {
            helper.close();
        }
    }

    /**
     * The helper keeps one connection and reopens it if a late call comes after the last close.
     */
    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    public synchronized long getRowCount(String table) {
        return DatabaseUtils.queryNumEntries(db(), table);
    }

    /**
     * True if at least one row of table has value in column.
     */
    public synchronized boolean exists(String table, String column, String value) {
        Cursor cursor = db().rawQuery("SELECT 1 FROM " + table + " WHERE " + column + " = ? LIMIT 1",
                new String[]{value});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the new row id, or -1 on failure.
     */
    public synchronized long insert(String table, ContentValues values) {
        return db().insert(table, null, values);
    }

    /**
     * True only when the package has a row in tbl_allow_notification with allowed = 1.
     */
    public synchronized boolean isAllowed(String packageName) {
        Cursor cursor = db().rawQuery("SELECT 1 FROM tbl_allow_notification WHERE packagename = ? AND allowed = 1 LIMIT 1",
                new String[]{packageName});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Writes the allow flag of one package, 1 for allowed and 0 for blocked.
     */
    public synchronized int setAllowed(String packageName, boolean allowed) {
        ContentValues values = new ContentValues();
        values.put("allowed", allowed ? 1 : 0);
        return db().update("tbl_allow_notification", values, "packagename = ?", new String[]{packageName});
    }

    /**
     * Up to 50 notification rows starting at offset, newest first.
     */
    public synchronized List<NotificationRecord> getPage(String table, int offset) {
        List<NotificationRecord> records = new ArrayList<>();
        Cursor cursor = db().rawQuery("SELECT id, postid, packagename, datetime, title, subtitle FROM " + table
                        + " ORDER BY id DESC LIMIT ? OFFSET ?",
                new String[]{String.valueOf(PAGE_SIZE), String.valueOf(offset)});
        try {
            while (cursor.moveToNext()) {
                records.add(new NotificationRecord(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5)));
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    public synchronized int delete(String table, String column, String value) {
        return db().delete(table, column + " = ?", new String[]{value});
    }

    public synchronized int deleteAll(String table) {
        return db().delete(table, null, null);
    }

    /**
     * The column of the first row whose whereColumn equals whereValue, or -1 when no row matches.
     */
    public synchronized long getLong(String table, String column, String whereColumn, String whereValue) {
        Cursor cursor = db().rawQuery("SELECT " + column + " FROM " + table + " WHERE " + whereColumn + " = ? LIMIT 1",
                new String[]{whereValue});
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
            return -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Every row of tbl_allow_notification as package name to allowed flag.
     */
    public synchronized Map<String, Integer> getAll(String table) {
        Map<String, Integer> result = new HashMap<>();
        Cursor cursor = db().rawQuery("SELECT packagename, allowed FROM " + table, null);
        try {
            while (cursor.moveToNext()) {
                result.put(cursor.getString(0), cursor.getInt(1));
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
