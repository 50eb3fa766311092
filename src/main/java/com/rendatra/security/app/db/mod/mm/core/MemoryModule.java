/*
 * Wraps one ActivityManager behind a static instance that init sets. getMemoryInfo fills a fresh
 * MemoryInfo on each call. get returns null until init has run.
 */
package com.rendatra.security.app.db.mod.mm.core;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Reads the device's memory figures; the application initialises it with its context.
 */
public class MemoryModule {

    private static MemoryModule instance;

    private final ActivityManager activityManager;

    private MemoryModule(Context context) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public static void init(Context context) {
        // The application context is kept, so the instance does not hold an Activity alive.
        instance = new MemoryModule(context.getApplicationContext());
    }

    public static MemoryModule get() {
        return instance;
    }

    public ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }
}
