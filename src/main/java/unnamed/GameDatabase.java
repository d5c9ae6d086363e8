package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The games the user chose for the Home grid, one row per package name, kept in the order they
 * were added. Every method is synchronized, so a list loaded on a background thread does not race
 * a close on the main thread; a call after close simply reopens the database.
 */
public class GameDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "games.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_GAMES = "tbl_games";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_PACKAGE = "packagename";

    public GameDatabase(Context context) {
        // The application context keeps a screen from being held by an open database.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_GAMES + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_PACKAGE + " TEXT NOT NULL UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the stored package names, oldest first. An empty table gives an empty list.
     */
    public synchronized ArrayList<String> getGamePackages() {
        ArrayList<String> packages = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_GAMES, new String[]{COLUMN_PACKAGE}, null, null,
                null, null, COLUMN_ID + " ASC");
        try {
            while (cursor.moveToNext()) {
                packages.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return packages;
    }

    /**
     * Stores the package unless it is already there, so adding the same game twice keeps one row.
     */
    public synchronized void addGame(String packageName) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PACKAGE, packageName);
        getWritableDatabase().insertWithOnConflict(TABLE_GAMES, null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Deletes the package's row. A package that is not stored changes nothing.
     */
    public synchronized void removeGame(String packageName) {
        getWritableDatabase().delete(TABLE_GAMES, COLUMN_PACKAGE + " = ?",
                new String[]{packageName});
    }

    @Override
    public synchronized void close() {
        super.close();
    }
}
