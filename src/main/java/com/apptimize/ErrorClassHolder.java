/*
 * Exposes the TransactionTooLargeException class object through one static field.
 */
package com.apptimize;

import android.os.TransactionTooLargeException;

class ErrorClassHolder {

    public static Class<TransactionTooLargeException> transactionTooLargeClass = TransactionTooLargeException.class;
}
