/*
 * Abstract event consumer: subclasses give a level, take timestamped events and errors, and
 * implement flush, release, stop, reset and listener attachment.
 */
package com.apptimize;

abstract class EventSink {
    abstract int getLevel();

    abstract void logEvent(String context, String message, long timestamp, Object[] attributes);

    abstract void logError(String context, String message, long timestamp, Object[] details);

    abstract void flush();

    abstract void release();

    abstract void stop();

    abstract void reset();

    abstract void attach(StateListener listener);
}
