/*
 * Tests the StayFalSer service under Robolectric by building it from the intent the application
 * starts on its own, then firing its junk-clean and phone-boost alarms by hand. Each alarm is
 * looked up by the action of its PendingIntent and sent. Every service intent that follows is fed
 * back into the same service instance through startCommand, with the main looper idled between
 * rounds so posted work runs. The assertions read four kinds of state: the common_config_settings
 * preferences, the shadow AlarmManager, the shadow NotificationManager and the main looper's task
 * schedule.
 */
package com.rendatra.security.app.svc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.rendatra.security.app.db.mod.config.JunkCleanConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

/**
 * The junk-clean and phone-boost checks, run as the app runs them: the service the app starts
 * creates them, and each check runs when the PendingIntent of its alarm is fired.
 */
@RunWith(RobolectricTestRunner.class)
public class StayFalSerTest {

    /**
     * Intent actions of the two alarms; alarm() matches scheduled PendingIntents against them.
     */
    private static final String JUNK = "action_config_junk_file_clean";
    private static final String BOOST = "action_config_phone_boost";
    private static final long HOUR = 60 * 60 * 1000;

    private Application app;
    private SharedPreferences prefs;
    /**
     * One service instance lives for the whole test, so every delivered intent reaches the same
     * object and its in-memory state.
     */
    private ServiceController<StayFalSer> service;

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("common_config_settings", 0);
        // create() alone runs no onStartCommand; the first command arrives only through
        // deliverStartedServices, inside fire().
        service = Robolectric.buildService(StayFalSer.class,
                shadowOf(app).getNextStartedService()).create();
        // Baseline of 50% used memory, which the boost tests show is below the notify condition;
        // tests raise it before firing BOOST.
        setUsedMemory(50);
    }

    @Test
    public void junkCleanStoresTheCleanAndSetsTheNextAlarm() throws Exception {
        // Right after creation the junk alarm is set about one minute ahead, give or take five
        // seconds.
        assertEquals(60 * 1000, at(alarm(JUNK)), 5000);
        fire(JUNK);
        long cleanTime = prefs.getLong("key_junk_clean_time", 0);
        assertEquals(System.currentTimeMillis(), cleanTime, 5000);
        assertEquals(1, prefs.getLong("key_junk_clean_count", 0));
        assertEquals(30, JunkCleanConfig.junkDurationDays);
        // The next check is placed six hours after the stored clean time, not after the alarm
        // time.
        assertEquals(cleanTime + 6 * HOUR, alarm(JUNK).getTriggerAtMs(), 1000);

        // a second check at once is held back by the interval
        fire(JUNK);
        // Exact equality here, unlike the tolerance above: the held-back check must neither
        // rewrite the stamp nor move the alarm.
        assertEquals(cleanTime, prefs.getLong("key_junk_clean_time", 0));
        assertEquals(1, prefs.getLong("key_junk_clean_count", 0));
        assertEquals(cleanTime + 6 * HOUR, alarm(JUNK).getTriggerAtMs());
    }

    @Test
    public void junkCleanAtTheDailyLimitWaitsADayFromTheLastClean() throws Exception {
        // Seven hours ago is past the six-hour interval seen in the first test, so only the count
        // of 2 can hold this check back.
        long lastClean = System.currentTimeMillis() - 7 * HOUR;
        prefs.edit().putLong("key_junk_clean_time", lastClean).putLong("key_junk_clean_count", 2)
                .putLong("key_junk_clean_reset", System.currentTimeMillis()).apply();
        fire(JUNK);
        // At the limit the alarm goes to the last clean plus 24 hours; with the clean 7 hours
        // back, that is 17 hours from now.
        assertEquals(lastClean + 24 * HOUR, alarm(JUNK).getTriggerAtMs());
        assertEquals(2, prefs.getLong("key_junk_clean_count", 0));

        // under the limit but less than a day since the last clean: it polls again in a minute
        prefs.edit().putLong("key_junk_clean_count", 1).apply();
        fire(JUNK);
        assertEquals(lastClean, prefs.getLong("key_junk_clean_time", 0));
        // This poll is a main-looper task rather than an alarm, so it is read as the looper's next
        // task time minus the current uptime.
        assertEquals(Duration.ofMinutes(1), shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()
                .minus(Duration.ofMillis(android.os.SystemClock.uptimeMillis())));
    }

    @Test
    public void phoneBoostNotifiesWhenMemoryUseIsAboveTheCondition() throws Exception {
        // 90% used: availMem becomes 100 of 1000.
        setUsedMemory(90);
        fire(BOOST);
        assertEquals(1, notifications().getActiveNotifications().length);
        assertEquals(1, prefs.getLong("key_phone_boost_count", 0));
        long time = prefs.getLong("key_phone_boost_time", 0);
        // The boost alarm moves two hours past the stored boost time once a notification is shown.
        assertEquals(time + 2 * HOUR, alarm(BOOST).getTriggerAtMs(), 1000);
    }

    @Test
    public void phoneBoostAtTheConditionSamplesAgainAMinuteLater() throws Exception {
        // Exactly 80% does not notify, so the condition is strictly above 80.
        setUsedMemory(80);
        long alarmBefore = alarm(BOOST).getTriggerAtMs();
        fire(BOOST);
        assertEquals(0, notifications().getActiveNotifications().length);
        assertEquals(0, prefs.getLong("key_phone_boost_count", 0));
        // The alarm is left as it was; the resample runs on the main looper instead.
        assertEquals(alarmBefore, alarm(BOOST).getTriggerAtMs());

        // Raised before the resample runs, so the retry sees 81% and notifies.
        setUsedMemory(81);
        // 59 seconds is just short of the one-minute resample, so nothing may be posted yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        deliverStartedServices();
        assertEquals(0, notifications().getActiveNotifications().length);
        // The 60th second runs the delayed task; it starts the service again, which only reaches
        // the service once deliverStartedServices hands it over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        deliverStartedServices();
        assertEquals(1, notifications().getActiveNotifications().length);
    }

    @Test
    public void checksThatAreSwitchedOffDoNothing() throws Exception {
        // The settings file is written after the service was created, so the checks must read it
        // when they run. Junk has mainSwitch false; boost keeps mainSwitch true but mainPercent 0,
        // and both are expected to stay idle.
        try (FileWriter settings = new FileWriter(new File(app.getFilesDir(), "config_settings.json"))) {
            settings.write("{\"JunkCleanConfig\": {\"mainSwitch\": false, \"mainPercent\": 100,"
                    + " \"interval\": 1, \"dailyLimit\": 9, \"condition\": 0},"
                    + " \"PhoneBoostConfig\": {\"mainSwitch\": true, \"mainPercent\": 0,"
                    + " \"interval\": 1, \"dailyLimit\": 9, \"condition\": 0}}");
        }
        // 99% is above the boost condition, so only the config keeps a notification from
        // appearing.
        setUsedMemory(99);
        long junkAlarm = alarm(JUNK).getTriggerAtMs();
        long boostAlarm = alarm(BOOST).getTriggerAtMs();
        fire(JUNK);
        fire(BOOST);
        // Nothing at all is stored, not even a count or a time stamp.
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(0, notifications().getActiveNotifications().length);
        assertEquals(junkAlarm, alarm(JUNK).getTriggerAtMs());
        assertEquals(boostAlarm, alarm(BOOST).getTriggerAtMs());
    }

    /**
     * Milliseconds from now until the alarm goes off; the first test expects about 60000.
     */
    private static long at(ScheduledAlarm alarm) {
        return alarm.getTriggerAtMs() - System.currentTimeMillis();
    }

    private void setUsedMemory(int percent) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.totalMem = 1000;
        // With totalMem fixed at 1000, availMem = 1000 - percent * 10; for 80 that is 200 free, so
        // 800 of 1000 used.
        memoryInfo.availMem = 1000 - percent * 10;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ScheduledAlarm alarm(String action) {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        // An AssertionError rather than null, so a missing alarm fails with the action named.
        throw new AssertionError("no alarm for " + action);
    }

    /** Fires the alarm's PendingIntent and hands the service what it starts, as the system does. */
    private void fire(String action) throws Exception {
        // The saved intent starts the service; the shadow queues that start instead of running it.
        alarm(action).operation.send();
        deliverStartedServices();
        // The first delivery can post main-looper work that starts the service again, so the
        // looper is idled and the queue drained a second time.
        shadowOf(Looper.getMainLooper()).idle();
        deliverStartedServices();
    }

    private void deliverStartedServices() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            // Drains every queued start in order, each as onStartCommand with flags 0 and start id
            // 0.
            service.withIntent(intent).startCommand(0, 0);
        }
    }
}
