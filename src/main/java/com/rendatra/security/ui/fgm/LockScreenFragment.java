/*
 * Builds a lock-screen charging panel: a clock and date, the battery percent, three stage icons
 * with two dot progress bars, and a status line with a remaining time. A java.util.Timer created
 * in onResume fires every second on its own thread and passes tickTask to UiThreadHelper.post.
 * tickTask updates the clock, advances the time-limit counters and calls refreshStatus, which
 * reads the BatteryStatus singleton and chooses a stage from the charging state and level. The
 * Timer is cancelled in onPause. A HideSmartLockEvent closes the host activity.
 */
package com.rendatra.security.ui.fgm;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rendatra.security.antivirus.R;
import com.rendatra.security.app.db.mod.BatteryStatus;
import com.rendatra.security.event.HideSmartLockEvent;
import com.rendatra.security.event.UpdateTrickleTimeEvent;
import com.rendatra.security.ui.view.widgets.BlinkImageView;
import com.rendatra.security.ui.view.widgets.DotProgress;
import com.rendatra.usfn.UiThreadHelper;
import com.rendatra.usfn.config.lock.TimeLimitConfig;
import com.rendatra.usfn.log.AppLogger;
import com.rendatra.usfn.stats.AppUtils;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * description 锁屏界面
 */
public class LockScreenFragment extends Fragment {

    /**
     * Log tag for every message from this fragment.
     */
    private static final String FRAGMENT_TAG = "CLFragment";
    private TextView timeText;
    private TextView dateText;
    private DotProgress firstDotProgress;
    private DotProgress secondDotProgress;
    private BlinkImageView levelIconOne;
    private BlinkImageView levelIconTwo;
    private BlinkImageView levelIconThree;
    private TextView optionOne;
    private TextView optionTwo;
    private TextView optionThree;
    private TextView statusText;
    private TextView percentText;
    private View bannerView;
    private Shimmer shimmerAnimator;
    private ShimmerTextView shimmerText;
    /**
     * Replaced with a new Timer on each resume, since a cancelled java.util.Timer cannot schedule
     * tasks again.
     */
    private Timer tickTimer;
    /**
     * 0 means not started yet. It is set once, on the first tick with the time limit enabled, and
     * nothing here resets it.
     */
    private long lastTickTime;
    private boolean trickleShown = false;
    /**
     * Incremented on every tick once delayMillis has passed. The check is <= and runs before the
     * increment, so with maxCount 2 the count goes 0→1→2→3 and then stops.
     */
    private int trickleCount = 0;

    public static LockScreenFragment newInstance() {
        LockScreenFragment fragment = new LockScreenFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.de, container, false);
        timeText = view.findViewById(R.id.time);
        dateText = view.findViewById(R.id.fp);
        bannerView = view.findViewById(R.id.rp);
        firstDotProgress = view.findViewById(R.id.g7);
        secondDotProgress = view.findViewById(R.id.g8);
        levelIconOne = view.findViewById(R.id.px);
        levelIconTwo = view.findViewById(R.id.f8);
        levelIconThree = view.findViewById(R.id.s2);
        optionOne = view.findViewById(R.id.r7);
        optionTwo = view.findViewById(R.id.r5);
        optionThree = view.findViewById(R.id.r8);
        statusText = view.findViewById(R.id.c_);
        percentText = view.findViewById(R.id.c7);
        shimmerText = view.findViewById(R.id.pg);
        shimmerAnimator = new Shimmer();
        shimmerAnimator.setDuration(1600L).setStartDelay(0L).setDirection(Shimmer.ANIMATION_DIRECTION_LTR);
        shimmerAnimator.start(shimmerText);
        onTrickleStarted();
        // The menu listener returns false for every item.
        view.findViewById(R.id.df).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu pm = new PopupMenu(getContext(), v);
                pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                        }
                        return false;
                    }
                });
                pm.inflate(R.menu.g);
                pm.show();
            }
        });
        // Fills the percent, icons and status text straight away, instead of waiting for the first
        // timer tick.
        refreshStatus();
        return view;
    }


    private void onTrickleStarted() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        shimmerAnimator.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        tickTimer = new Timer();
        // An initial delay of 0 and a period of 1000 ms. run() executes on the Timer's own thread,
        // so it only hands tickTask over and touches no views itself.
        tickTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                UiThreadHelper.post(tickTask);
            }
        }, 0, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The Timer is cancelled first and any tickTask already handed over is then removed, so no
        // refresh runs after the pause.
        tickTimer.cancel();
        UiThreadHelper.remove(tickTask);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reporting happens only when the fragment becomes visible to the user, not when it is
        // hidden.
        if (isVisibleToUser) {
            AppLogger.log(FRAGMENT_TAG, "show Lock Screen");
            AppUtils.onLockScreenShown(getContext());

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateTrickleTimeEvent event) {
        AppLogger.log(FRAGMENT_TAG, "onEvent UpdateTrickleTimeEvent");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(HideSmartLockEvent event) {
        AppLogger.log(FRAGMENT_TAG, "onEvent HideSmartLock");
        final Activity activity = getActivity();
        // The host activity is finished only if it is attached and not already finishing.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Returns early when the fragment is detached, because getString and the span builders need a
     * Context. While charging, a level below 80 is stage one, 80–99 is stage two, and anything
     * else is the trickle stage. When not charging, every icon and option is idle.
     */
    private void refreshStatus() {
        if (getContext() == null) {
            return;
        }
        BatteryStatus batteryStatus = BatteryStatus.getInstance();
        int level = batteryStatus.getLevel();
        showPercent(level);
        if (batteryStatus.isCharging()) {
            //is Charging
            if (level < 80) {
                levelIconOne.startBlink();
                levelIconTwo.showIdle();
                levelIconTwo.stopBlink();
                levelIconThree.showIdle();
                levelIconThree.stopBlink();
                optionOne.setEnabled(true);
                optionTwo.setEnabled(false);
                optionThree.setEnabled(false);
                // Converts seconds to hours and minutes, dropping the leftover seconds: 5000 s
                // gives 1 hour and (5000-3600)/60 = 23 minutes.
                int leftTime = batteryStatus.getChargeLeftSeconds();//seconds
                int hours = leftTime / 3600;
                int minute = (leftTime - hours * 3600) / 60;
                showDuration(getString(R.string.ed), hours, minute);
            } else if (level >= 80 && level < 100) {
                levelIconOne.stopBlink();
                levelIconOne.showDone();
                levelIconTwo.startBlink();
                levelIconThree.stopBlink();
                levelIconThree.showIdle();
                optionOne.setEnabled(false);
                optionTwo.setEnabled(true);
                optionThree.setEnabled(false);
                int leftTime = batteryStatus.getChargeLeftSeconds();//seconds
                int hours = leftTime / 3600;
                int minute = (leftTime - hours * 3600) / 60;
                showDuration(getString(R.string.ed), hours, minute);
            } else {
                // At 0 the third icon shows done with the R.string.ec text; otherwise it blinks
                // with a countdown.
                int trickleLeftSeconds = batteryStatus.getTrickleLeftSeconds();
                levelIconOne.stopBlink();
                levelIconOne.showDone();
                levelIconTwo.stopBlink();
                levelIconTwo.showDone();
                optionOne.setEnabled(false);
                optionTwo.setEnabled(false);
                if (trickleLeftSeconds == 0) {
                    levelIconThree.stopBlink();
                    levelIconThree.showDone();
                    optionThree.setEnabled(false);
                    showStatusText(getString(R.string.ec));
                } else {
                    levelIconThree.startBlink();
                    optionThree.setEnabled(true);
                    // (s+30)/60 rounds seconds to the nearest minute, so 89 gives 1 and 90 gives
                    // 2. hours is 0, so showDuration prints only minutes.
                    showDuration(getString(R.string.ef), 0, (trickleLeftSeconds + 30) / 60);
                }
            }
            // The dot bars follow the level only while charging; the not-charging branch below
            // clears both to -1.
            updateDotSteps(level);
        } else {
            levelIconOne.stopBlink();
            levelIconOne.showIdle();
            levelIconTwo.stopBlink();
            levelIconTwo.showIdle();
            levelIconThree.stopBlink();
            levelIconThree.showIdle();
            firstDotProgress.setStep(-1);
            secondDotProgress.setStep(-1);
            optionOne.setEnabled(false);
            optionTwo.setEnabled(false);
            optionThree.setEnabled(false);
            // Splits minutes for display: 135 gives 2 hours and 15 minutes.
            int timeInMinutes = batteryStatus.getRemainingMinutes();
            AppLogger.log(FRAGMENT_TAG, "timeInMinutes:" + timeInMinutes);
            int hours = timeInMinutes / 60;
            int minutes = timeInMinutes % 60;
            AppLogger.log(FRAGMENT_TAG, "hours:" + hours + ", minutes:" + minutes);
            showDuration(getString(R.string.ee), hours, minutes);
        }
    }

    /**
     * Below 80, the first bar steps 0/1/2 over levels 0–26, 27–53 and 54–79, and the second bar is
     * -1. At 80 and above, the first bar is full at 2 and the second steps 0/1/2 over 80–86, 87–93
     * and 94 upward. A negative level fails both range checks and gets step 2.
     */
    private void updateDotSteps(int level) {
        if (level < 80) {
            if (level >= 0 && level < 27) {
                firstDotProgress.setStep(0);
            } else if (27 <= level && level < 54) {
                firstDotProgress.setStep(1);
            } else {
                firstDotProgress.setStep(2);
            }
            secondDotProgress.setStep(-1);
        } else {
            firstDotProgress.setStep(2);
            if (80 <= level && level < 87) {
                secondDotProgress.setStep(0);
            } else if (87 <= level && level < 94) {
                secondDotProgress.setStep(1);
            } else {
                secondDotProgress.setStep(2);
            }
        }
    }

    /**
     * Replaces the whole status line, including any duration shown before, with one styled string.
     */
    private void showStatusText(String text) {
        TextAppearanceSpan statusTextSpan = new TextAppearanceSpan(getContext(), R.style.eb);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        int start = spannableStringBuilder.length();
        spannableStringBuilder.append(text);
        spannableStringBuilder.setSpan(statusTextSpan, start, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        statusText.setText(spannableStringBuilder);
    }

    /**
     * Builds the status label, then hours and the hour unit only when hours > 0, then minutes and
     * the minute unit every time, even at 0. So (text, 0, 5) shows the label followed by 5 and the
     * minute unit.
     */
    private void showDuration(String text, int hours, int minutes) {
        TextAppearanceSpan statusTextSpan = new TextAppearanceSpan(getContext(), R.style.ec);
        // Each range gets its own span object, because setting a span object that is already
        // attached to a SpannableStringBuilder moves it instead of adding a second copy.
        TextAppearanceSpan hourSpan = new TextAppearanceSpan(getContext(), R.style.ee);
        TextAppearanceSpan minuteSpan = new TextAppearanceSpan(getContext(), R.style.ee);
        TextAppearanceSpan hourUnitSpan = new TextAppearanceSpan(getContext(), R.style.ef);
        TextAppearanceSpan minuteUnitSpan = new TextAppearanceSpan(getContext(), R.style.ef);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // The builder is empty, so start is always 0.
        int start = spannableStringBuilder.length();
        spannableStringBuilder.append(text);
        spannableStringBuilder.setSpan(statusTextSpan, start, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        //construct hours
        if (hours > 0) {
            int hoursStart = spannableStringBuilder.length();
            spannableStringBuilder.append(String.valueOf(hours));
            spannableStringBuilder.setSpan(hourSpan, hoursStart, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            int hoursUnitStart = spannableStringBuilder.length();
            spannableStringBuilder.append(getResources().getString(R.string.jh));
            spannableStringBuilder.setSpan(hourUnitSpan, hoursUnitStart, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        //construct minute
        int minuteStart = spannableStringBuilder.length();
        spannableStringBuilder.append(String.valueOf(minutes));
        spannableStringBuilder.setSpan(minuteSpan, minuteStart, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        int minuteUnitStart = spannableStringBuilder.length();
        spannableStringBuilder.append(getResources().getString(R.string.ji));
        spannableStringBuilder.setSpan(minuteUnitSpan, minuteUnitStart, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        statusText.setText(spannableStringBuilder);
    }

    /**
     * The level number and the "%" sign get separate styles; the level is printed as given, with
     * no clamping.
     */
    private void showPercent(int level) {
        TextAppearanceSpan percentSpan = new TextAppearanceSpan(getContext(), R.style.ea);
        TextAppearanceSpan percentUnitSpan = new TextAppearanceSpan(getContext(), R.style.e_);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        int start = spannableStringBuilder.length();
        spannableStringBuilder.append(String.valueOf(level));
        spannableStringBuilder.setSpan(percentSpan, start, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        int unitStart = spannableStringBuilder.length();
        spannableStringBuilder.append("%");
        spannableStringBuilder.setSpan(percentUnitSpan, unitStart, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        percentText.setText(spannableStringBuilder);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the blinking on all three icons when the view goes away. The null checks cover a
        // view that never finished being created.
        if (levelIconOne != null) {
            levelIconOne.stopBlink();
        }
        if (levelIconTwo != null) {
            levelIconTwo.stopBlink();
        }
        if (levelIconThree != null) {
            levelIconThree.stopBlink();
        }
    }

    /**
     * Runs on the UI thread once a second while resumed. When the time limit is enabled, it starts
     * the clock on the first tick and then counts ticks after delayMillis, up to maxCount. After
     * that it redraws the clock and refreshes the battery state, so the status follows
     * BatteryStatus at one-second resolution.
     */
    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (TimeLimitConfig.getInstance().enabled) {
                if (trickleCount <= TimeLimitConfig.getInstance().maxCount) {
                    if (lastTickTime == 0) {
                        lastTickTime = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - lastTickTime >= TimeLimitConfig.getInstance().delayMillis) {
                        trickleCount++;
                        trickleShown = true;
                        onTrickleStarted();
                    }
                }
            }
            Date date = new Date();
            // "H:mm" gives a 24-hour time with no leading zero on the hour, such as 9:05. The
            // formatters are built on every tick with the default locale and time zone.
            SimpleDateFormat hourSdf = new SimpleDateFormat("H:mm");
            SimpleDateFormat weekSdf = new SimpleDateFormat("EEE");
            SimpleDateFormat dateSdf = new SimpleDateFormat("MM/dd");
            String timeStr = hourSdf.format(date);
            String weekStr = weekSdf.format(date);
            String dateStr = dateSdf.format(date);
            timeText.setText(timeStr);
            // The short weekday name and the MM/dd date go on two lines of a single TextView.
            dateText.setText(weekStr + '\n' + dateStr);
            refreshStatus();
        }
    };
}
