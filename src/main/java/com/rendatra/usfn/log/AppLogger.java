/*
 * The maker's log helper: debug and log both go to android.util.Log under the caller's tag.
 */
package com.rendatra.usfn.log;

import android.util.Log;

public class AppLogger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
