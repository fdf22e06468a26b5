/*
 * A stand-in for the Facebook SDK 3 class com.facebook.Settings: keeps the logging behaviours
 * turned on. Nothing here logs requests, so nothing reads them.
 */
package com.facebook;

import java.util.HashSet;
import java.util.Set;

public final class Settings {

    private static final Set<LoggingBehavior> loggingBehaviors = new HashSet<LoggingBehavior>();

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }
}
