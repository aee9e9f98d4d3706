/*
 * Wraps one SQLite table of notes behind open and close plus small create, read, update and delete
 * calls. open must run before any other call, because it builds the helper and fetches the
 * writable database that every query uses. Rows are matched by the integer _id that SQLite assigns
 * on insert. Every query returns the columns in COLUMNS order, so callers may read by index: title
 * 1, body 2, date 3.
 */
package com.gartenex.CPenNote.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The notes table: one row a note, with its title, its body (stored as HTML) and its date.
 */
public class NotesDbAdapter {

    /**
     * Cursor adapters need a column named _id, and the launcher's list passes its value on as the
     * row id.
     */
    public static final String KEY_ROWID = "_id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_BODY = "body";
    public static final String KEY_DATE = "date";

    private static final String DATABASE_NAME = "notes.db";
    private static final String DATABASE_TABLE = "notes";
    private static final int DATABASE_VERSION = 1;
    /**
     * This order fixes the cursor indexes: 0 id, 1 title, 2 body, 3 date. The tests read the body
     * by index 2.
     */
    private static final String[] COLUMNS = { KEY_ROWID, KEY_TITLE, KEY_BODY, KEY_DATE };

    private final Context mCtx;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // A null factory means the default cursor factory. onCreate runs only when the
            // database file does not yet exist.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // All three text columns are not null, so passing null for any of them makes the
            // insert or update fail.
            db.execSQL("create table " + DATABASE_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, "
                    + KEY_TITLE + " text not null, " + KEY_BODY + " text not null, " + KEY_DATE + " text not null)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public NotesDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    public NotesDbAdapter open() {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    /**
     * Returns the new row's id, or -1 when the insert failed.
     */
    public long createNote(String title, String body, String date) {
        // No nullColumnHack is needed, since values always holds all three columns and the row is
        // never empty.
        return mDb.insert(DATABASE_TABLE, null, values(title, body, date));
    }

    public boolean deleteNote(long rowId) {
        // The id is passed as a bound argument. The result is true only if at least one row was
        // removed, so an unknown id gives false.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=?", new String[] { Long.toString(rowId) }) > 0;
    }

    /**
     * All notes, oldest first.
     */
    public Cursor fetchAllNotes() {
        // Sorting on the autoincrement id lists notes in creation order, and an update never moves
        // a note.
        return mDb.query(DATABASE_TABLE, COLUMNS, null, null, null, null, KEY_ROWID);
    }

    /**
     * A cursor already moved to the note's row.
     */
    public Cursor fetchNote(long rowId) {
        Cursor cursor = mDb.query(DATABASE_TABLE, COLUMNS, KEY_ROWID + "=?",
                new String[] { Long.toString(rowId) }, null, null, null);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * True when a row with that id was changed.
     */
    public boolean updateNote(long rowId, String title, String body, String date) {
        // All three columns are rewritten at once, so callers must pass the full note rather than
        // only the changed fields.
        return mDb.update(DATABASE_TABLE, values(title, body, date), KEY_ROWID + "=?",
                new String[] { Long.toString(rowId) }) > 0;
    }

    private static ContentValues values(String title, String body, String date) {
        ContentValues args = new ContentValues();
        args.put(KEY_TITLE, title);
        args.put(KEY_BODY, body);
        args.put(KEY_DATE, date);
        return args;
    }
}
