/*
 * Three lifecycle states: idle, active and stopping.
 */
package com.apptimize;

enum LifecycleState {
    IDLE,
    ACTIVE,
    STOPPING
}
