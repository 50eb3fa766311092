package com.rendatra.security.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.rendatra.security.ui.fgm.AppListFragment;

/**
 * The launcher screen: the installed apps, in the sort mode of the extra "sort_mode" (3, most
 * recently used first, when there is none).
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                    AppListFragment.newInstance(getIntent().getIntExtra("sort_mode", 3))).commit();
        }
    }
}
