/*
 * Plain package-private holder of a category, a name and a timestamp.
 */
package com.apptimize;

class PendingRecord {
    Category category;
    long timestamp;
    String name;
}
