/*
 * Shows the splash layout only while it starts Main and then finishes itself, so pressing Back in
 * Main never returns here.
 */
package com.elrovik.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.elrovik.app.R;

public class Splash extends AppCompatActivity {

    private Handler splashHandler;
    private Runnable splashRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        Intent intent = new Intent(Splash.this, Main.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (splashHandler != null) {
            splashHandler.removeCallbacks(splashRunnable);
        }
    }
}
