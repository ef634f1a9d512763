/*
 * Opens one SQLite file per DatabaseType with two tables. The events table holds rows of JSON text
 * ordered by an autoincrement id; the settings table holds text values keyed by a unique name. The
 * package-level read and write methods take the database from the caller, so callers such as
 * SettingsEditor pass the database of their transaction; clear alone opens its own. Event rows
 * that no longer parse as JSON are skipped by readAll and read as null by readFirst and readLast.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's own SQLite store: a queue of event rows (JSON, in insertion order) and a table of
 * values by key. Reads and writes run inside a Transaction (see TransactionWrapper).
 */
public class SqliteStore extends SQLiteOpenHelper {
    private static final int VERSION = 1;

    final DatabaseType dbType;
    final ThreadPoolExecutor executor;

    public SqliteStore(Context context, DatabaseType dbType, ThreadPoolExecutor executor) {
        // The file name is the constant's name, lowercased with Locale.ROOT so it does not change
        // with the device language, plus .db.
        super(context, dbType.name().toLowerCase(Locale.ROOT) + ".db", null, VERSION);
        this.dbType = dbType;
        this.executor = executor;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
        db.execSQL("CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Transaction beginTransaction() {
        return new TransactionWrapper(this);
    }

    public Transaction openReader() {
        return new TransactionWrapper(this);
    }

    public SettingsEditor openEditor() {
        return new SettingsEditor(this);
    }

    /** Removes every event row and every stored value. */
    public void clear() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("events", null, null);
            db.delete("settings", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    String readValue(SQLiteDatabase db, String key) {
        Cursor c = db.query("settings", new String[] {"value"}, "name = ?", new String[] {key}, null, null, null);
        try {
            // Null when no row has the key. A stored null value also reads as null, so the two
            // cases look the same.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    void writeValue(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("name", key);
        values.put("value", value);
        // CONFLICT_REPLACE turns a write to an existing name into an overwrite instead of a
        // constraint failure.
        db.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void removeValue(SQLiteDatabase db, String key) {
        db.delete("settings", "name = ?", new String[] {key});
    }

    List<JSONObject> readAll(SQLiteDatabase db) {
        List<JSONObject> result = new ArrayList<>();
        Cursor c = db.query("events", new String[] {"data"}, null, null, null, null, "id ASC");
        try {
            while (c.moveToNext()) {
                JSONObject event = parse(c.getString(0));
                if (event != null) {
                    result.add(event);
                }
            }
        } finally {
            c.close();
        }
        return result;
    }

    int countRows(SQLiteDatabase db) {
        // Counts every row, including any that readAll would skip as unparseable.
        return (int) DatabaseUtils.queryNumEntries(db, "events");
    }

    JSONObject readFirst(SQLiteDatabase db) {
        return readOne(db, "id ASC");
    }

    JSONObject readLast(SQLiteDatabase db) {
        return readOne(db, "id DESC");
    }

    void insert(SQLiteDatabase db, JSONObject event) {
        ContentValues values = new ContentValues();
        values.put("data", event.toString());
        db.insert("events", null, values);
    }

    /** Removes the oldest event row holding the same JSON as the given event. */
    void delete(SQLiteDatabase db, JSONObject event) {
        // The match is on the exact text of toString, and MIN(id) limits it to one row, so of two
        // identical events only the older is removed.
        db.delete("events", "id = (SELECT MIN(id) FROM events WHERE data = ?)", new String[] {event.toString()});
    }

    private JSONObject readOne(SQLiteDatabase db, String order) {
        // The one-row limit with id ASC or id DESC gives the oldest or newest event; an empty
        // table gives null.
        Cursor c = db.query("events", new String[] {"data"}, null, null, null, null, order, "1");
        try {
            return c.moveToFirst() ? parse(c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    private static JSONObject parse(String data) {
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            return null;
        }
    }
}
