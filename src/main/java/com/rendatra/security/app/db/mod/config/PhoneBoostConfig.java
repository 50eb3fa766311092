/*
 * Decides when to raise a phone-boost notification by sampling memory use. The task runs the same
 * gates as the junk-clean check, in the same order: refresh, main switch, mainPercent, interval
 * since the last notification, then the daily count. It keeps its own keys in the shared
 * preferences file. It then compares the used-memory percentage against condition. A hit stores
 * the time, adds one to the count, sends action_phone_boost_notify through StayFalSer and sets the
 * alarm one interval ahead. A miss posts the task again after 60 s, so sampling repeats every
 * minute until memory rises or the task is removed.
 */
package com.rendatra.security.app.db.mod.config;

import android.app.AlarmManager;
import android.content.Context;

import com.rendatra.security.app.db.mod.mm.core.MemoryModule;
import com.rendatra.security.app.svc.StayFalSer;
import com.rendatra.security.util.MemoryUtils;
import com.rendatra.usfn.DensityUtils;
import com.rendatra.usfn.log.AppLogger;
import com.rendatra.usfn.stats.AppUtils;

public class PhoneBoostConfig extends AlarmConfigBase {

    private Runnable memCheckTask = new Runnable() {
        @Override
        public void run() {
            try {
                AppLogger.debug("PhoneBoostConfig", "memCheckTask start");

                ConfigRefresher.refresh(PhoneBoostConfig.this);

                if (!mainSwitch) {
                    AppLogger.debug("PhoneBoostConfig", "memCheckTask mainSwitch false");
                    return;
                }
                if (!DensityUtils.checkPercent(mainPercent)) {
                    AppLogger.debug("PhoneBoostConfig", "memCheckTask mainPercent false");
                    return;
                }

                // Reads 0 when never stored, which lets the first run pass the interval gate.
                final long lastTime = prefs.getLong("key_phone_boost_time", 0);
                if (System.currentTimeMillis() - lastTime < interval) {
                    AppLogger.debug("PhoneBoostConfig", "memCheckTask set alarm by interval");

                    AppUtils.report("phone_boost", "trigger_interval");

                    // Too soon: the alarm fires exactly one interval after the last notification;
                    // a notification at 10:00 with a 2 h interval gives 12:00.
                    setAlarm(appContext, "action_config_phone_boost", lastTime + interval);
                    return;
                }

                // the daily trigger counter is reset once a day
                final long resetTime = prefs.getLong("key_phone_boost_reset", 0);
                // A reset time that was never stored (0) clears the count on the first run.
                if (System.currentTimeMillis() - resetTime > 24 * 60 * 60 * 1000) {
                    prefs.edit().putLong("key_phone_boost_count", 0)
                            .putLong("key_phone_boost_reset",
                                    System.currentTimeMillis()).apply();
                }
                final long lastCount = prefs.getLong("key_phone_boost_count", 0);

                AppLogger.debug("PhoneBoostConfig", "memCheckTask lastCount = " + lastCount);

                if (lastCount >= dailyLimit) {
                    AppLogger.debug("PhoneBoostConfig", "memCheckTask set alarm by one day");

                    AppUtils.report("phone_boost", "trigger_frequency");

                    setAlarm(appContext, "action_config_phone_boost",
                            lastTime + 24 * 60 * 60 * 1000);
                    return;
                }

                final int memPercent = MemoryUtils.getUsedMemoryPercent(MemoryModule.get());

                AppLogger.debug("PhoneBoostConfig", "memCheckTask percent = " +
                        memPercent + " condition = " + condition);

                // Strictly greater: with condition 80, a reading of 80 waits another minute while
                // 81 notifies.
                if (memPercent > condition) {
                    AppLogger.debug("PhoneBoostConfig", "memCheckTask Show Notification");

                    // The time and count are written before sendAction, so this trigger is counted
                    // even if sending fails.
                    prefs.edit().putLong("key_phone_boost_time", System.currentTimeMillis())
                            .putLong("key_phone_boost_count", lastCount + 1).apply();

                    StayFalSer.sendAction(appContext, "action_phone_boost_notify");

                    AppUtils.report("phone_boost", "trigger_condition");

                    setAlarm(appContext, "action_config_phone_boost",
                            System.currentTimeMillis() + interval);
                } else {
                    // Below the threshold: poll again in one minute without using up the daily
                    // count.
                    postTask(memCheckTask, 60 * 1000);
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    public void init(Context context) {
        super.init(context);

        prefs = context.getSharedPreferences("common_config_settings", Context.MODE_PRIVATE);

        configType = AlarmManager.RTC_WAKEUP;

        AppLogger.debug("PhoneBoostConfig", "init set alarm");

        setAlarm(context, "action_config_phone_boost",
                System.currentTimeMillis() + 60 * 1000);
    }

    public void checkStatus(Context context) {
        AppLogger.debug("PhoneBoostConfig", "checkStatus ACTION_CONFIG_PHONE_BOOST");

        postTask(memCheckTask, 0);
    }

    @Override
    protected void scheduleNow() {
        postTask(memCheckTask, 0);
    }

    @Override
    protected void cancelCheck() {
        // Drops any queued sampling task, including the one-minute retry.
        removeTask(memCheckTask);
    }

}
