package com.apptimize;

class PendingRecord {
    Category target;
    long timestamp;
    String name;
}
