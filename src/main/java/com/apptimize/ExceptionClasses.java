/*
 * Exposes the Class object of Android's TransactionTooLargeException as a static field.
 */
package com.apptimize;

import android.os.TransactionTooLargeException;

class ExceptionClasses {
    static final Class<?> transactionTooLargeClass = TransactionTooLargeException.class;
}
