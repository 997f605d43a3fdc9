/*
 * Shows the splash layout with "Version " plus XGateApplication.VERSION. It finishes on a tap
 * anywhere on the root view, or when a runnable posted to the main looper fires after
 * SPLASH_MILLIS. Whichever comes first closes the screen.
 */
package com.zalvania.xgate.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;

/**
 * The splash screen TopLevelActivity shows once per process: the app's name and version. It
 * closes by itself after a moment, or on a tap.
 */
public class SplashActivity extends Activity {

    private static final long SPLASH_MILLIS = 2000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable close = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        TextView splash_version = (TextView) findViewById(R.id.splash_version);
        splash_version.setText("Version " + XGateApplication.VERSION);

        findViewById(R.id.splash_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // For example, 2000 ms after onCreate the close runnable calls finish(), unless a tap
        // already did.
        handler.postDelayed(close, SPLASH_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable stops a late finish() from reaching an activity that a tap
        // has already closed.
        handler.removeCallbacks(close);
        super.onDestroy();
    }
}
