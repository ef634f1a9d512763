package com.apptimize;

/**
 * An element of an event's content.
 */
interface Item {
}
