package com.rendatra.usfn.config.lock;

/**
 * Lock-screen time-limit settings: when enabled, the lock screen counts up to maxCount ticks once
 * delayMillis has passed since its first tick.
 */
public class TimeLimitConfig {

    private static final TimeLimitConfig INSTANCE = new TimeLimitConfig();

    public boolean enabled = true;
    public int maxCount = 3;
    public long delayMillis = 60 * 1000;

    public static TimeLimitConfig getInstance() {
        return INSTANCE;
    }
}
