/*
 * Reads and writes one key's string through the store the provider returns, opening a fresh reader
 * transaction or editor on each call.
 */
package com.apptimize;

/** One stored value (under its key) in a SQLite store, and access to the whole store. */
public class CacheHolder {
    private final DatabaseProvider provider;
    private final String key;

    public CacheHolder(DatabaseProvider provider, String key) {
        this.provider = provider;
        this.key = key;
    }

    public SqliteStore getStore() {
        return provider.getDatabase();
    }

    public String read() {
        Transaction transaction = getStore().openReader();
        try {
            String value = transaction.getString(key);
            transaction.commit();
            return value;
        } finally {
            // Ending in finally closes the transaction even when getString throws.
            transaction.end();
        }
    }

    public void write(String value) {
        SettingsEditor editor = getStore().openEditor();
        try {
            if (value != null) {
                editor.put(key, value);
            } else {
                // A null value deletes the key instead of storing null.
                editor.remove(key);
            }
            editor.commit();
        } finally {
            // Closed in finally so the editor is released even when put or commit fails.
            editor.close();
        }
    }
}
