/*
 * Splash screen. On first launch it adds a home-screen shortcut and records "yes" under
 * "ISSHORTCUT". It then starts location requests. After 3 seconds a background thread opens
 * WelcomeActivity or MainActivity, depending on the "welcome" preference, and finishes this
 * activity.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;

import com.fennorio.android.R;
import com.fennorio.android.util.Utils;

public class BootActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boot);
        ImageView start = (ImageView) findViewById(R.id.start);
        start.setImageResource(R.drawable.welcome_0);
        // The "no" default means the shortcut is created only while the preference has never been
        // set to "yes".
        if (Utils.getSpString(instance,"ISSHORTCUT","no").equals("no")){
            Utils.createShortCut(this, R.drawable.ic_launcher_small, R.string.app_name);
            Utils.saveSpString(instance,"ISSHORTCUT","yes");
        }
        requestLocation();
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    // The 3000 ms wait runs on a separate thread, so the UI thread is not blocked
                    // while the splash image shows.
                    Thread.sleep(3000);
                    next();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(runnable).start();

    }

    private void next(){
        Intent intent;
        SharedPreferences pref = getSharedPreferences("com.fennorio.android", MODE_PRIVATE);
        boolean welcome = pref.getBoolean("welcome", false);

        // A missing or false "welcome" flag sends the user to WelcomeActivity; otherwise the user
        // goes straight to MainActivity.
        if (!welcome) {
            intent = new Intent(this, WelcomeActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        finish();

    }
}
