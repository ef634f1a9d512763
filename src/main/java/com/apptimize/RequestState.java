/*
 * The two request states; both builders shown here use EXEMPT.
 */
package com.apptimize;

enum RequestState {
    EXEMPT,
    RETRY
}
