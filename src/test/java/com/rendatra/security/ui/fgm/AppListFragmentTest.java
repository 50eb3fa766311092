/*
 * Drives MainActivity with a "sort_mode" extra against packages installed in the shadow
 * PackageManager, each with a usage-stats entry and an APK file of a chosen length. The tests then
 * check the order of the rows the list shows for modes 1 to 4 and the path through the detail
 * dialog to the uninstall request and its result. A RefreshEvent subscriber counts the events
 * posted on the default EventBus while the activity loads. Loading is waited for with real sleeps
 * between main-looper idles, since rows appear only after work that is not run by idling alone.
 */
package com.rendatra.security.ui.fgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendatra.security.antivirus.R;
import com.rendatra.security.event.RefreshEvent;
import com.rendatra.security.ui.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListFragmentTest {

    /**
     * Holds the APK files whose lengths stand as the apps' sizes.
     */
    @Rule
    public TemporaryFolder apks = new TemporaryFolder();

    private static final long DAY = 24 * 60 * 60 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Changed by onRefresh on whatever thread posts the event.
     */
    private int refreshEvents;

    @Before
    public void installApps() throws Exception {
        // name, install time, APK size, last use
        install("Alpha", DAY, 300, 2 * DAY, 0);
        install("Beta", 3 * DAY, 100, DAY, 0);
        install("Gamma", 2 * DAY, 200, 3 * DAY, 0);
        // Settings carries FLAG_SYSTEM and never appears in any expected list, so only user apps
        // are listed.
        install("Settings", 4 * DAY, 400, 4 * DAY, ApplicationInfo.FLAG_SYSTEM);
        // Registered after the installs, so only events from started activities are counted.
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onRefresh(RefreshEvent event) {
        refreshEvents++;
    }

    @Test
    public void eachModeListsTheUserAppsInItsOrder() throws Exception {
        // Mode 1 orders by install time, newest first: Beta (3 days), Gamma (2), Alpha (1).
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), labels(start(1)));
        assertTrue(refreshEvents > 0);
        // Mode 2 is alphabetical by label.
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), labels(start(2)));
        // Mode 3 orders by last use, newest first: Gamma (3 days), Alpha (2), Beta (1).
        assertEquals(Arrays.asList("Gamma", "Alpha", "Beta"), labels(start(3)));
        // Mode 4 orders by APK size, largest first: Alpha 300, Gamma 200, Beta 100 bytes.
        assertEquals(Arrays.asList("Alpha", "Gamma", "Beta"), labels(start(4)));
    }

    @Test
    public void uninstallFromTheDialogDropsTheAppOnceItIsGone() throws Exception {
        ActivityController<MainActivity> controller = start(2);
        Activity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nr).getVisibility());
        // A second of looper time passes before n2 is checked to be INVISIBLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.n2).getVisibility());

        AlertDialog dialog = openDialog(activity, "Beta");
        assertEquals("Beta", text(dialog, R.id.bh));
        assertEquals("2.0", text(dialog, R.id.bl));
        // Dates are formatted in the default time zone, as the dialog is expected to format them.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertEquals("Last used: " + format.format(new Date(DAY)), text(dialog, R.id.bk));
        assertEquals("Installed: " + format.format(new Date(3 * DAY)), text(dialog, R.id.b5));
        assertEquals("Package: com.example.beta", text(dialog, R.id.bi));
        assertNotNull(((ImageView) dialog.findViewById(R.id.b6)).getDrawable());

        Intent uninstall = confirm(activity, dialog);
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.beta", uninstall.getDataString());
        // The activity is paused before the result arrives and resumed afterwards, the order in
        // which the system hands results back.
        controller.pause();
        shadowOf(activity).receiveResult(uninstall, Activity.RESULT_CANCELED, null);
        controller.resume();
        idle();
        // A cancelled uninstall leaves the list as it was.
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), labels(controller));

        uninstall = confirm(activity, openDialog(activity, "Beta"));
        controller.pause();
        shadowOf(activity).receiveResult(uninstall, Activity.RESULT_OK, null);
        // With RESULT_OK the row stays until resume; the package is still installed in the shadow
        // package manager here, so dropping it rests on the OK result alone.
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), labels(controller));
        controller.resume();
        idle();
        assertEquals(Arrays.asList("Alpha", "Gamma"), labels(controller));
    }

    private void install(String name, long installTime, int size, long lastUsed, int flags) throws Exception {
        PackageInfo info = new PackageInfo();
        // For example "Beta" gives com.example.beta, the package the dialog and the uninstall URI
        // show.
        info.packageName = "com.example." + name.toLowerCase();
        info.versionName = "2.0";
        info.firstInstallTime = installTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = name;
        info.applicationInfo.flags = flags;
        File apk = apks.newFile(name + ".apk");
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            // The file length is the size that mode 4 sorts by; the file holds no content.
            file.setLength(size);
        }
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        // First, last and last-used stamps all equal lastUsed, so any of them yields the same
        // recency order.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
                        .setPackageName(info.packageName).setFirstTimeStamp(lastUsed)
                        .setLastTimeStamp(lastUsed).setLastTimeUsed(lastUsed).build());
    }

    private ActivityController<MainActivity> start(int mode) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("sort_mode", mode)).setup();
        View list = controller.get().findViewById(R.id.nr);
        // Up to 100 rounds of 20 ms real sleep then an idle, about two seconds, for the
        // RecyclerView nr to turn visible. It returns even if nr never does, leaving the following
        // asserts to fail.
        for (int i = 0; i < 100 && list.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            idle();
        }
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The labels of the rows shown, this app's own package left out. */
    private static List<String> labels(ActivityController<MainActivity> controller) {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.nr);
        List<String> labels = new ArrayList<>();
        // Only rows attached as children are read, so an app scrolled out of view would be
        // missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.label)).getText().toString());
        }
        labels.remove("Security Antivirus");
        return labels;
    }

    private static AlertDialog openDialog(Activity activity, String label) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.nr);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.label)).getText().toString())) {
                row.performClick();
                idle();
                // The row click is expected to show an AlertDialog; the latest dialog is taken
                // after idling.
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError(label + " is not listed");
    }

    private static Intent confirm(Activity activity, AlertDialog dialog) {
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button is expected to start an activity for result; its intent is returned
        // for the result round trip.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
