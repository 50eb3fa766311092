/*
 * The app's background service: it creates the junk-clean and phone-boost checks, runs a check
 * when its alarm starts the service with the check's action, and shows the phone-boost
 * notification.
 */
package com.rendatra.security.app.svc;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.rendatra.security.antivirus.R;
import com.rendatra.security.app.db.mod.config.JunkCleanConfig;
import com.rendatra.security.app.db.mod.config.PhoneBoostConfig;

/**
 * Starts with an action string. Alarms set through AlarmConfigBase.setAlarm carry a check's
 * action. A start with no action runs no branch, but the first start still creates both checks in
 * onCreate.
 */
public class StayFalSer extends Service {

    private static final String CHANNEL_ID = "phone_boost";
    private static final int BOOST_NOTIFICATION_ID = 1;

    private JunkCleanConfig junkCleanConfig;
    private PhoneBoostConfig phoneBoostConfig;

    /**
     * startService creates the service first if it is not running. A null action just makes sure
     * it exists.
     */
    public static void sendAction(Context context, String action) {
        context.startService(new Intent(context, StayFalSer.class).setAction(action));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both checks are built once per service instance, so every later command works on the
        // same pair.
        junkCleanConfig = new JunkCleanConfig();
        junkCleanConfig.init(this);
        phoneBoostConfig = new PhoneBoostConfig();
        phoneBoostConfig.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service the system restarts gets a null intent, so the action is read only when
        // there is an intent.
        String action = intent == null ? null : intent.getAction();
        if ("action_config_junk_file_clean".equals(action)) {
            junkCleanConfig.checkStatus(this);
        } else if ("action_config_phone_boost".equals(action)) {
            phoneBoostConfig.checkStatus(this);
        } else if ("action_phone_boost_notify".equals(action)) {
            showBoostNotification();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is why
        // the null intent above can arrive.
        return START_STICKY;
    }

    private void showBoostNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. Creating one again with the same id
        // does not make a second channel, so this runs before every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.boost_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The fixed id 1 makes a new boost notification replace the earlier one instead of
        // stacking. Auto-cancel removes it when tapped.
        manager.notify(BOOST_NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(getString(R.string.boost_title))
                .setContentText(getString(R.string.boost_text))
                .setAutoCancel(true)
                .build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: null means no client can bind to it.
        return null;
    }
}
