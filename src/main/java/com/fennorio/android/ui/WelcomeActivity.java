/*
 * Shows the first-launch welcome screen. Its start button records in the app's preferences that
 * the welcome was seen, then opens MainActivity and closes this screen.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.fennorio.android.R;

/**
 * 首次启动的欢迎页
 */
public class WelcomeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the same file name as Utils' PREF_NAME, so the "welcome" flag sits in
                // the app's shared preference file.
                SharedPreferences pref = getSharedPreferences("com.fennorio.android", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("welcome", true);
                // commit writes synchronously, so the flag is stored before MainActivity starts.
                editor.commit();

                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                startActivity(intent);
                // Finishing here means Back from MainActivity does not return to the welcome
                // screen.
                finish();
            }
        });
    }
}
