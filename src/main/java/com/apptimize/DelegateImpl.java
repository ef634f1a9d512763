/*
 * An empty implementation of Delegate that adds no state or behavior.
 */
package com.apptimize;

class DelegateImpl implements Delegate {
}
