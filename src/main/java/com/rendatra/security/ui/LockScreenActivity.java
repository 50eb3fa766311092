/*
 * Shows a LockScreenFragment as the whole content, adding it only on first creation, because a
 * restored activity gets its fragment back.
 */
package com.rendatra.security.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.rendatra.security.ui.fgm.LockScreenFragment;

/**
 * The lock-screen charging panel.
 */
public class LockScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            LockScreenFragment fragment = LockScreenFragment.newInstance();
            // commitNow attaches the fragment at once, so it is in place before the visibility
            // hint below is set.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment)
                    .commitNow();
            fragment.setUserVisibleHint(true);
        }
    }
}
