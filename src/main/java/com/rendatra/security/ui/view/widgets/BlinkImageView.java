package com.rendatra.security.ui.view.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.rendatra.security.antivirus.R;

/**
 * A charging-stage icon: idle or done, and blinking while its stage is running.
 */
public class BlinkImageView extends ImageView {

    public BlinkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts a repeating fade; a blink already running goes on. */
    public void startBlink() {
        if (getAnimation() != null) {
            return;
        }
        Animation blink = new AlphaAnimation(1F, 0.2F);
        blink.setDuration(600);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        startAnimation(blink);
    }

    public void stopBlink() {
        clearAnimation();
    }

    public void showIdle() {
        setImageResource(R.drawable.stage_idle);
    }

    public void showDone() {
        setImageResource(R.drawable.stage_done);
    }
}
