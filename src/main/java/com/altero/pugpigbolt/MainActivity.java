/*
 * Only sets the activity_main layout; AudioTest and AnalyticsTest build this activity to drive
 * lifecycle events.
 */
package com.altero.pugpigbolt;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The launcher screen: it hosts the mini audio player.
 */
public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
