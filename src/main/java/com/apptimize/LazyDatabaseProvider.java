/*
 * Supplies a SqliteStore built from the stored context, database type and thread pool, creating it
 * on the first getDatabase call and returning that same instance afterwards.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

final class LazyDatabaseProvider implements DatabaseProvider {
  final Context context;
  final DatabaseType dbType;
  final ThreadPoolExecutor threadPoolExecutor;

  private SqliteStore database;

  LazyDatabaseProvider(final Context context, final DatabaseType dbType,
                       final ThreadPoolExecutor threadPoolExecutor) {
    this.context = context;
    this.dbType = dbType;
    this.threadPoolExecutor = threadPoolExecutor;
  }

  @Override
  public SqliteStore getDatabase() {
    if (database == null) {
      database = new SqliteStore(context, dbType, threadPoolExecutor);
    }

    return database;
  }
}
