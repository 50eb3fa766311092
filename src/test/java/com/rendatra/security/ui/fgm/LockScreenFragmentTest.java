/*
 * Runs LockScreenActivity against sticky ACTION_BATTERY_CHANGED broadcasts and checks the level
 * text, the status text in c_, which of px, f8 and s2 carry an animation, their stage drawables
 * and the enabled state of r7 and r5. Status text changes on a tick, so each change is waited for
 * with real sleeps and main-looper idles. The second test checks the clock and date, the popup
 * opened from df, and that a HideSmartLockEvent finishes the activity.
 */
package com.rendatra.security.ui.fgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendatra.security.antivirus.R;
import com.rendatra.security.event.HideSmartLockEvent;
import com.rendatra.security.ui.LockScreenActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LockScreenFragmentTest {

    private ActivityController<LockScreenActivity> controller;

    @After
    public void stop() {
        // Each test must assign controller, or this teardown throws.
        controller.pause().stop().destroy();
    }

    @Test
    public void followsTheBatteryThroughTheChargingStages() throws Exception {
        setBattery(50, true);
        controller = Robolectric.buildActivity(LockScreenActivity.class).setup();
        assertEquals("50%", text(R.id.c7));
        // Both charging texts fit 1.5 minutes per missing percent: 50 left gives 75 min, and at 90
        // the 10 left gives 15 min.
        assertEquals("Full charge in 1 h 15 min", text(R.id.c_));
        assertBlinking(true, false, false);
        assertTrue(view(R.id.r7).isEnabled());

        setBattery(90, true);
        awaitStatus("Full charge in 15 min");
        assertBlinking(false, true, false);
        // Only the first two stages are checked here, since assertStages looks at as many views as
        // drawables passed.
        assertStages(R.drawable.stage_done, R.drawable.stage_idle);
        assertFalse(view(R.id.r7).isEnabled());
        assertTrue(view(R.id.r5).isEnabled());

        setBattery(100, true);
        // At 100% charging goes on for a further 30 minutes before full.
        awaitStatus("Trickle charging, done in 30 min");
        assertBlinking(false, false, true);
        // The shadow clock is moved 30 minutes so the trickle phase ends without a real wait.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        awaitStatus("Fully charged");
        assertBlinking(false, false, false);
        assertStages(R.drawable.stage_done, R.drawable.stage_done, R.drawable.stage_done);

        setBattery(60, false);
        // Unplugged at 60%, six hours fits six minutes per percent: 60 × 6 = 360 min.
        awaitStatus("Battery left 6 h 0 min");
        assertEquals("60%", text(R.id.c7));
        assertBlinking(false, false, false);
        assertStages(R.drawable.stage_idle, R.drawable.stage_idle, R.drawable.stage_idle);
    }

    @Test
    public void showsTheClockPopsTheMenuAndHidesOnTheEvent() throws Exception {
        setBattery(60, false);
        controller = Robolectric.buildActivity(LockScreenActivity.class).setup();
        Date before = new Date();
        awaitStatus("Battery left 6 h 0 min");
        idle();
        Date after = new Date();
        // The clock may roll over a minute during the wait, so a time taken before or after both
        // pass.
        assertTrue(Arrays.asList(new SimpleDateFormat("H:mm").format(before),
                new SimpleDateFormat("H:mm").format(after)).contains(text(R.id.time)));
        assertEquals(new SimpleDateFormat("EEE\nMM/dd").format(after), text(R.id.fp));

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        view(R.id.df).performClick();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        EventBus.getDefault().post(new HideSmartLockEvent());
        // No idle follows the post, so the event must be handled within post itself.
        assertTrue(controller.get().isFinishing());
    }

    private static void setBattery(int level, boolean plugged) {
        // Sticky, so a receiver registered later still gets the last state; a scale of 100 makes
        // the level a plain percent.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
        idle();
    }

    /** Waits for the once-a-second tick to show the status. */
    private void awaitStatus(String status) throws InterruptedException {
        // Up to 150 rounds of 20 ms, about three seconds of real time, for the tick to set the
        // text.
        for (int i = 0; i < 150 && !status.equals(text(R.id.c_)); i++) {
            Thread.sleep(20);
            idle();
        }
        // Repeated after the loop so a timeout fails with the expected and shown texts.
        assertEquals(status, text(R.id.c_));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private android.view.View view(int id) {
        Activity activity = controller.get();
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void assertBlinking(boolean one, boolean two, boolean three) {
        // A view counts as blinking when it has an animation set.
        assertEquals(Arrays.asList(one, two, three), Arrays.asList(view(R.id.px).getAnimation() != null,
                view(R.id.f8).getAnimation() != null, view(R.id.s2).getAnimation() != null));
    }

    private void assertStages(int... drawables) {
        int[] ids = {R.id.px, R.id.f8, R.id.s2};
        for (int i = 0; i < drawables.length; i++) {
            // Compares the resource id each drawable was created from, not the image itself.
            assertEquals(drawables[i], shadowOf(((ImageView) view(ids[i])).getDrawable()).getCreatedFromResId());
        }
    }
}
