/*
 * Lets a hook see a method call's result and return the value to use in its place.
 */
package com.apptimize;

import java.lang.reflect.Method;

interface ReplacementHook {
    Object filter(Method method, Object target, Object originalResult);
}
