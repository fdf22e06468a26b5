/*
 * A stand-in for the Facebook SDK 3 enum com.facebook.LoggingBehavior: the one behaviour
 * FacebookUtil turns on.
 */
package com.facebook;

public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS
}
