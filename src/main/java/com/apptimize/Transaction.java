package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/** A transaction on a SqliteStore; end() always follows, commit() before it keeps the changes. */
public interface Transaction {
    void commit();

    void end();

    String getString(String key);

    List<JSONObject> getAll();

    int count();

    JSONObject getOne();
}
