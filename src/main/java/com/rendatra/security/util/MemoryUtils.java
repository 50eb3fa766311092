package com.rendatra.security.util;

import android.app.ActivityManager;

import com.rendatra.security.app.db.mod.mm.core.MemoryModule;

public class MemoryUtils {

    /**
     * The used share of memory in whole percent, rounded down: (total - available) * 100 / total.
     */
    public static int getUsedMemoryPercent(MemoryModule memoryModule) {
        ActivityManager.MemoryInfo memoryInfo = memoryModule.getMemoryInfo();
        return (int) ((memoryInfo.totalMem - memoryInfo.availMem) * 100 / memoryInfo.totalMem);
    }
}
