/*
 * Fakes three installed apps and a charging battery at 64 percent, then opens each screen. After
 * letting it settle, it prints every visible non-empty text in its view tree, depth first.
 */
package com.rendatra.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rendatra.security.ui.LockScreenActivity;
import com.rendatra.security.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as a user would: the launcher screen, then the lock
 * screen, and prints the text each shows. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Each package id is the name lowercased with spaces removed, so Camera Plus becomes
        // com.example.cameraplus.
        for (String name : new String[]{"Notes", "Camera Plus", "Weather"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.example." + name.replace(" ", "").toLowerCase();
            info.versionName = "1.0";
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            // loadLabel returns nonLocalizedLabel when it is set, which gives AppInfoManager its
            // label.
            info.applicationInfo.nonLocalizedLabel = name;
            info.applicationInfo.sourceDir = "/data/app/" + info.packageName + ".apk";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        // Kept sticky and delivered to BatteryStatus. Level 64 of scale 100 gives 64 percent, and
        // the AC plug marks the battery as charging.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 64).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        print("MainActivity", Robolectric.setupActivity(MainActivity.class));
        print("LockScreenActivity", Robolectric.setupActivity(LockScreenActivity.class));
    }

    private static void print(String title, Activity activity) throws InterruptedException {
        // Twenty rounds of a 100 ms sleep followed by a main-looper idle give the adapter's
        // background thread time to finish. They also run what that thread posts to the main
        // thread.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + title);
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text is printed and not searched further. One with empty text prints
        // nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
