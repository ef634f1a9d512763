package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

/**
 * An individual transaction on a SqliteStore's writable database.
 */
public class TransactionWrapper implements Transaction {
    protected SQLiteDatabase database;
    final SqliteStore sqliteStore;

    /**
     * Creates a new {@link TransactionWrapper} which will handle
     * transactions for {@code sqliteStore}.
     *
     * @param sqliteStore the SqliteStore this Transaction interacts with.
     */
    public TransactionWrapper(SqliteStore sqliteStore) {
        this.sqliteStore = sqliteStore;
        database = sqliteStore.getWritableDatabase();
        database.beginTransaction();
    }

    /**
     * Mark the transaction as successful
     */
    @Override
    public void commit() {
        database.setTransactionSuccessful();
    }

    /**
     * Ends the transaction
     */
    @Override
    public void end() {
        try {
            database.endTransaction();
        } finally {
            database = null;
        }
    }

    /**
     * @see SqliteStore#readValue(SQLiteDatabase, String)
     */
    @Override
    public String getString(String key) {
        return sqliteStore.readValue(database, key);
    }

    /**
     * @see SqliteStore#readAll(SQLiteDatabase)
     */
    @Override
    public List<JSONObject> getAll() {
        return sqliteStore.readAll(database);
    }

    /**
     * @see SqliteStore#countRows(SQLiteDatabase)
     */
    @Override
    public int count() {
        return sqliteStore.countRows(database);
    }

    /**
     * @see SqliteStore#readFirst(SQLiteDatabase)
     */
    @Override
    public JSONObject getOne() {
        return sqliteStore.readFirst(database);
    }
}
