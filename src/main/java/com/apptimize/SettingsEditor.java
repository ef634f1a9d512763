/*
 * Writes and deletes keyed values through the SqliteStore on the transaction's database. put
 * overwrites an existing key, and close ends the transaction.
 */
package com.apptimize;

/** A transaction that writes stored values by key. */
public class SettingsEditor extends TransactionWrapper {
    public SettingsEditor(SqliteStore sqliteStore) {
        super(sqliteStore);
    }

    public void put(String key, String value) {
        sqliteStore.writeValue(database, key, value);
    }

    public void remove(String key) {
        sqliteStore.removeValue(database, key);
    }

    public void close() {
        end();
    }
}
