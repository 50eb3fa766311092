package com.rendatra.usfn;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread from any thread.
 */
public class UiThreadHelper {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void post(Runnable task) {
        HANDLER.post(task);
    }

    public static void remove(Runnable task) {
        HANDLER.removeCallbacks(task);
    }
}
