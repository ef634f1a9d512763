/*
 * Supplies the SqliteStore that callers read and write through.
 */
package com.apptimize;

public interface DatabaseProvider {
    SqliteStore getDatabase();
}
