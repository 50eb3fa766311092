/*
 * Schedules and runs a periodic junk-clean check using AlarmConfigBase alarms and posted tasks.
 * init sets the first alarm; checkStatus and scheduleNow post junkCheckTask at once. The task
 * refreshes settings through ConfigRefresher, then passes gates in order: main switch,
 * mainPercent, minimum interval since the last clean, and a daily trigger count. Its state is the
 * last clean time, the daily count and the count's reset time, all kept in shared preferences.
 * Each outcome either sets the alarm again or retries the task a minute later.
 */
package com.rendatra.security.app.db.mod.config;

import android.app.AlarmManager;
import android.content.Context;

import com.rendatra.usfn.DensityUtils;
import com.rendatra.usfn.log.AppLogger;
import com.rendatra.usfn.stats.AppUtils;

public class JunkCleanConfig extends AlarmConfigBase {

    /**
     * Whole days since the previous recorded clean, computed just before the new clean time is
     * stored; it keeps its last value between triggers and starts at 0.
     */
    public static long junkDurationDays;

    private Runnable junkCheckTask = new Runnable() {
        @Override
        public void run() {
            try {
                AppLogger.debug("JunkCleanConfig", "juckCheckTask start");

                ConfigRefresher.refresh(JunkCleanConfig.this);

                if (!mainSwitch) {
                    AppLogger.debug("JunkCleanConfig", "juckCheckTask mainSwitch false");
                    return;
                }
                if (!DensityUtils.checkPercent(mainPercent)) {
                    AppLogger.debug("JunkCleanConfig", "juckCheckTask mainPercent false");
                    return;
                }

                final long lastTime = prefs.getLong("key_junk_clean_time", 0);
                // Too soon since the last clean, so the alarm is set for the moment the interval
                // ends; with a 6 h interval and a clean 2 h ago it fires in 4 h.
                if (System.currentTimeMillis() - lastTime < interval) {
                    AppLogger.debug("JunkCleanConfig", "juckCheckTask set alarm by interval");

                    AppUtils.report("junk_clean", "trigger_interval");

                    setAlarm(appContext, "action_config_junk_file_clean", lastTime + interval);
                    return;
                }

                // the daily trigger counter is reset once a day
                final long resetTime = prefs.getLong("key_junk_clean_reset", 0);
                // A reset time that was never stored reads as 0, so the very first run clears the
                // count before reading it.
                if (System.currentTimeMillis() - resetTime > 24 * 60 * 60 * 1000) {
                    prefs.edit().putLong("key_junk_clean_count", 0)
                            .putLong("key_junk_clean_reset",
                                    System.currentTimeMillis()).apply();
                }
                final long lastCount = prefs.getLong("key_junk_clean_count", 0);

                AppLogger.debug("JunkCleanConfig", "juckCheckTask lastCount = " + lastCount);

                // Limit reached: the next attempt is set 24 h after the last clean time, not after
                // the counter reset.
                if (lastCount >= dailyLimit) {
                    AppLogger.debug("JunkCleanConfig", "juckCheckTask set alarm by one day");

                    AppUtils.report("junk_clean", "trigger_frequency");

                    setAlarm(appContext, "action_config_junk_file_clean",
                            lastTime + 24 * 60 * 60 * 1000);
                    return;
                }

                AppLogger.debug("JunkCleanConfig", "juckCheckTask trigger junk file check condition = " + condition);

                if (System.currentTimeMillis() - lastTime > 24 * 60 * 60 * 1000) {
                    // days since the last clean, kept within 1..30
                    junkDurationDays = (System.currentTimeMillis() - lastTime) / (24 * 60 * 60 * 1000);
                    // Example: a clean 3.5 days ago gives 3, while a clean never recorded
                    // (lastTime 0) gives a huge count that is cut to 30.
                    if (junkDurationDays > 30) {
                        junkDurationDays = 30;
                    } else if (junkDurationDays < 1) {
                        junkDurationDays = 1;
                    }

                    AppLogger.debug("JunkCleanConfig", "juckCheckTask duration = " + junkDurationDays);

                    // The time and the count go in one edit, so the interval gate and the
                    // daily-limit gate see the same trigger on the next run.
                    prefs.edit().putLong("key_junk_clean_time", System.currentTimeMillis())
                            .putLong("key_junk_clean_count", lastCount + 1).apply();

                    AppUtils.report("junk_clean", "trigger_condition");

                    setAlarm(appContext, "action_config_junk_file_clean",
                            System.currentTimeMillis() + interval);
                } else {
                    // Under a day since the last clean, so the task polls again every 60 s until a
                    // full day has passed or the task is removed.
                    postTask(junkCheckTask, 60 * 1000);
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    public void init(Context context) {
        super.init(context);

        // PhoneBoostConfig reads this same preferences file under its own key names.
        prefs = context.getSharedPreferences("common_config_settings", Context.MODE_PRIVATE);

        configType = AlarmManager.RTC_WAKEUP;

        AppLogger.debug("JunkCleanConfig", "init set alarm");

        setAlarm(context, "action_config_junk_file_clean",
                System.currentTimeMillis() + 60 * 1000);
    }

    public void checkStatus(Context context) {
        AppLogger.debug("JunkCleanConfig", "checkStatus ACTION_CONFIG_JUNK_FILE_CLEAN");

        postTask(junkCheckTask, 0);
    }

    @Override
    protected void scheduleNow() {
        postTask(junkCheckTask, 0);
    }

    @Override
    protected void cancelCheck() {
        // Removes pending posts of the task, including a 60 s retry; alarms that are already set
        // are not touched here.
        removeTask(junkCheckTask);
    }

}
