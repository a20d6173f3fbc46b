/*
 * Drives the app from its launcher screen to the main screen under Robolectric and prints the
 * visible texts of each screen on the way. start brings up the server through AppRun, builds
 * BootActivity, then follows each started intent with next and open, clicking the start button on
 * the second screen. The main screen is printed only once its title is filled and its countdown
 * has moved off all zeros, and any dialog still showing over it is printed after it.
 */
package com.fennorio.android;

import static com.fennorio.android.AppRun.await;
import static com.fennorio.android.AppRun.next;
import static com.fennorio.android.AppRun.open;
import static com.fennorio.android.AppRun.text;
import static com.fennorio.android.AppRun.texts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.fennorio.android.ui.BootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The README's start command (mvn test -Dtest=AppStart): the stand-in server up, the launcher screen run
 * under Robolectric and followed onto the main screen, printing what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppRun.server();
        Activity screen = Robolectric.buildActivity(BootActivity.class).setup().get();
        show(screen);
        // The launcher's next intent is opened as a live activity, so screen now refers to the
        // follow-on screen rather than to BootActivity.
        screen = open(next(screen));
        show(screen);
        screen.findViewById(R.id.start).performClick();
        final Activity main = open(next(screen));
        await(new Callable<Boolean>() {
            public Boolean call() {
                // the countdown ticks on the main looper's clock: let a second pass each round
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // Both conditions must hold, a non-empty title and a time other than the all-zero
                // reading, so printing waits until both fields are filled.
                return text(main, R.id.actionbar_title).length() > 0 && !text(main, R.id.time).equals("00 : 00 : 00");
            }
        });
        show(main);
        // The latest dialog may already be dismissed, hence the isShowing check; null means none
        // was created.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            show("over it, a dialog", dialog.getWindow().getDecorView());
        }
    }

    private static void show(Activity screen) {
        show(screen.getClass().getSimpleName(), screen.getWindow().getDecorView());
    }

    /**
     * Each text goes on its own indented line with newlines turned into spaces, so a multi-line
     * label stays on one output line.
     */
    private static void show(String what, View view) {
        System.out.println("== " + what + " shows:");
        for (String text : texts(view)) {
            System.out.println("   " + text.replace('\n', ' '));
        }
    }
}
