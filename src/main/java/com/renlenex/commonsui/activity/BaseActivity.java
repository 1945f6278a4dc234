package com.renlenex.commonsui.activity;

import android.app.Activity;

import com.renlenex.analytics.PAanalytics;

/**
 * Base of the app's screens: a platform Activity (the screens use the platform fragment manager)
 * that opens an analytics session while it is in front and closes it when it leaves.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        PAanalytics.startSession(this);
    }

    @Override
    protected void onPause() {
        PAanalytics.stopSession(this);
        super.onPause();
    }
}
