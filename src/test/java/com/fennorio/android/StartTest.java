/*
 * Drives a first launch end to end under Robolectric. The boot screen leads to the welcome screen.
 * Tapping start sets the "welcome" flag in the app's private preferences and moves on to the main
 * screen. The main screen's action-bar title must then come to show the weather text "多云26℃". Each
 * step opens the intent that the previous screen started, so the screens are entered in launch
 * order.
 */
package com.fennorio.android;

import static com.fennorio.android.AppRun.await;
import static com.fennorio.android.AppRun.next;
import static com.fennorio.android.AppRun.open;
import static com.fennorio.android.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fennorio.android.ui.BootActivity;
import com.fennorio.android.ui.MainActivity;
import com.fennorio.android.ui.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Called before each test, so every test starts against AppRun's server.
        AppRun.server();
    }

    @Test
    public void firstStartGoesThroughWelcomeToHomeWithTheServersWeather() throws Exception {
        BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        Intent welcome = next(boot);
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        Activity welcomeScreen = open(welcome);
        welcomeScreen.findViewById(R.id.start).performClick();
        // The flag is read right after the click, before the next screen is opened.
        assertTrue(welcomeScreen.getSharedPreferences("com.fennorio.android", Context.MODE_PRIVATE)
                .getBoolean("welcome", false));
        Intent main = next(welcomeScreen);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        final Activity home = open(main);
        // The title is awaited instead of asserted once, because the weather text only appears
        // after the home screen has loaded.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return text(home, R.id.actionbar_title).equals("多云26℃");
            }
        });
    }
}
