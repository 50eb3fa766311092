/*
 * The battery state from the battery-changed broadcast, which the application registers at its
 * start, and the time estimates the lock screen shows from it.
 */
package com.rendatra.security.app.db.mod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.SystemClock;

public class BatteryStatus extends BroadcastReceiver {

    /** Time to charge one percent. */
    private static final int CHARGE_SECONDS_PER_PERCENT = 90;
    /** Use left on battery for each percent. */
    private static final int MINUTES_PER_PERCENT = 6;
    /** Length of the trickle stage that starts when the level reaches 100 while charging. */
    private static final int TRICKLE_SECONDS = 30 * 60;

    private static final BatteryStatus INSTANCE = new BatteryStatus();

    private int level;
    private boolean charging;
    /** elapsedRealtime when the level reached 100 while charging, 0 otherwise. */
    private long fullSince;

    public static BatteryStatus getInstance() {
        return INSTANCE;
    }

    /**
     * Registers for the battery-changed broadcast; the sticky one gives the present state at once.
     */
    public void register(Context context) {
        Intent sticky = context.registerReceiver(this,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (sticky != null) {
            onReceive(context, sticky);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        if (!charging || level < 100) {
            fullSince = 0;
        } else if (fullSince == 0) {
            fullSince = SystemClock.elapsedRealtime();
        }
    }

    public int getLevel() {
        return level;
    }

    public boolean isCharging() {
        return charging;
    }

    public int getChargeLeftSeconds() {
        return (100 - level) * CHARGE_SECONDS_PER_PERCENT;
    }

    public int getTrickleLeftSeconds() {
        if (fullSince == 0) {
            return TRICKLE_SECONDS;
        }
        long passed = (SystemClock.elapsedRealtime() - fullSince) / 1000;
        return (int) Math.max(0, TRICKLE_SECONDS - passed);
    }

    public int getRemainingMinutes() {
        return level * MINUTES_PER_PERCENT;
    }
}
