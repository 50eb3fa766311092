/*
 * Base of the alarm-driven checks: the settings that ConfigRefresher fills, the preferences a
 * check keeps its state in, an AlarmManager alarm per action that reaches StayFalSer, and a
 * main-looper Handler for the check's posted task.
 */
package com.rendatra.security.app.db.mod.config;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.rendatra.security.app.svc.StayFalSer;

public abstract class AlarmConfigBase {

    protected Context appContext;
    protected SharedPreferences prefs;
    /**
     * The AlarmManager alarm type.
     */
    protected int configType;
    protected boolean mainSwitch;
    protected int mainPercent;
    /**
     * Least time between two triggers, in milliseconds.
     */
    protected long interval;
    protected long dailyLimit;
    protected int condition;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Sets the alarm that starts StayFalSer with action at the given time; the PendingIntent is the
     * same for the same action, so a new alarm replaces the one set before.
     */
    protected void setAlarm(Context context, String action, long triggerAtMillis) {
        Intent intent = new Intent(context, StayFalSer.class).setAction(action);
        PendingIntent operation = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(configType, triggerAtMillis, operation);
    }

    protected void postTask(Runnable task, long delayMillis) {
        handler.removeCallbacks(task);
        handler.postDelayed(task, delayMillis);
    }

    protected void removeTask(Runnable task) {
        handler.removeCallbacks(task);
    }

    protected abstract void scheduleNow();

    protected abstract void cancelCheck();
}
