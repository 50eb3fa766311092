/*
 * Stand-in for the maker's analytics: the analytics service can't be had here, so every event is
 * only written to the log through AppLogger.
 */
package com.rendatra.usfn.stats;

import android.content.Context;

import com.rendatra.usfn.log.AppLogger;

public class AppUtils {

    public static void report(String category, String action) {
        AppLogger.log("AppUtils", "report " + category + " " + action);
    }

    public static void logEvent(String event) {
        AppLogger.log("AppUtils", "event " + event);
    }

    public static void onLockScreenShown(Context context) {
        logEvent("lock_screen_shown");
    }
}
