package com.fennorio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.fennorio.android.global.GlobalContent;
import com.fennorio.android.ui.MainActivity;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.PrefReader;
import com.fennorio.android.util.PrefWriter;
import com.fennorio.android.util.RequestHelper;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import pay.PaymentService;
import server.StandInServer;

/** What the tests and the start command share: the stand-in server, waiting on the app's threads, reading screens. */
public class AppRun {

    /**
     * Starts the stand-in server (once) and puts its state back to the seed; and gives the app the process-wide
     * state of a new process: the singletons that keep an earlier test's Context (and its preferences) dropped,
     * no screens left to close, the once-per-process update check not yet made.
     */
    public static void server() throws Exception {
        StandInServer.start().reset();
        endRequests();
        for (Class<?> single : new Class<?>[] {Authenticator.class, PrefReader.class, PrefWriter.class, RequestHelper.class}) {
            setStatic(single, "mInstance", null);
        }
        setStatic(MainActivity.class, "counter", 1);
        GlobalContent.ACTIVIES.clear();
        // a device has an id; Robolectric's has none until one is set, and the sign-up forms send it
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    /** The last test's Volley requests end with it, as with its process: none of their answers comes later. */
    private static void endRequests() throws Exception {
        Field instance = RequestHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        Object helper = instance.get(null);
        if (helper == null) {
            return;
        }
        RequestQueue queue = queue(helper);
        queue.cancelAll(new RequestQueue.RequestFilter() {
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        queue.stop();
    }

    /** The app's Volley queue, which the helper holds. */
    public static RequestQueue queue(Object helper) throws Exception {
        Field field = RequestHelper.class.getDeclaredField("mRequestQueue");
        field.setAccessible(true);
        return (RequestQueue) field.get(helper);
    }

    /** What the stand-in server now holds. */
    public static JsonObject state() throws Exception {
        return StandInServer.start().state();
    }

    /** What the app's error paths tell the user when a call fails. */
    public static final String FAILED = "网络连接失败，请检查网络";

    /** Waits for a toast with the text, then forgets the toasts shown, so that the next wait sees only a new one. */
    public static void told(final String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** Makes the stand-in server answer 500 to calls of the path (fail) or handle them again (mend). */
    public static void fail(String path, boolean on) throws Exception {
        StandInServer.start().fail(path, on);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The first seeded user, as tests log in with it. */
    public static final String PHONE = "13800138000";
    public static final String PASSWORD = "123456";
    public static final String UID = "55d2a8e1f3b4c5d6e7f80001";

    /** Starts the app on its main screen, as the launcher leaves it after the first run. */
    public static MainActivity main() throws Exception {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Logs in through the Mine tab and the login screen, and returns the main screen that the login opens. */
    public static MainActivity login() throws Exception {
        MainActivity main = main();
        main.selectMyTab(null);
        Activity login = open(next(main));
        signIn(login);
        return open(next(login));
    }

    /** Types the seeded user's phone and password on the login screen and logs in. */
    public static void signIn(Activity login) {
        ((EditText) login.findViewById(R.id.et_login_phone)).setText(PHONE);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Pulls a pull-to-refresh view up (the next page) or down (reload), as its listener hears the drag. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void pull(View view, boolean up) throws Exception {
        Field field = PullToRefreshBase.class.getDeclaredField("mListener");
        field.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2 listener = (PullToRefreshBase.OnRefreshListener2) field.get(view);
        if (up) {
            listener.onPullUpToRefresh((PullToRefreshBase) view);
        } else {
            listener.onPullDownToRefresh((PullToRefreshBase) view);
        }
    }

    /** Pulls as a drag does, its loading label showing until the screen ends the refresh. */
    public static void refresh(View view, boolean up) throws Exception {
        ((ViewGroup) view).getChildAt(up ? 2 : 0).setVisibility(View.VISIBLE);
        pull(view, up);
    }

    /** Whether a pull-to-refresh view still shows a loading label: its refresh not ended yet. */
    public static boolean refreshing(View view) {
        ViewGroup labels = (ViewGroup) view;
        return labels.getChildAt(0).getVisibility() == View.VISIBLE || labels.getChildAt(2).getVisibility() == View.VISIBLE;
    }

    /** Whether the screen's latest dialog, its wait dialog, still shows. */
    public static boolean waiting() {
        return ShadowDialog.getLatestDialog().isShowing();
    }

    /** Sets the payment stand-in to answer paid or unpaid: the one switch that only tests hold. */
    public static void paid(boolean paid) throws Exception {
        setStatic(PaymentService.class, "paid", paid);
    }

    /**
     * Runs the main looper until the condition holds (the app's network and timer threads post to it); a condition
     * that throws, as on a list not filled yet, is asked again.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Exception failed = null;
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (Exception e) {
                failed = e;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time", failed);
            }
            Thread.sleep(20);
        }
    }

    /**
     * The next screen that this activity starts, waited for. Robolectric keeps each start twice, among the plain
     * starts and among the starts for a result; this one's other copy goes too, so that forResult() can't hand it on.
     */
    public static Intent next(final Activity activity) throws Exception {
        final Intent[] found = new Intent[1];
        await(() -> (found[0] = shadowOf(activity).getNextStartedActivity()) != null);
        ShadowActivity.IntentForResult copy = shadowOf(activity).peekNextStartedActivityForResult();
        if (copy != null && copy.intent == found[0]) {
            shadowOf(activity).getNextStartedActivityForResult();
        }
        return found[0];
    }

    /** The next screen that this activity starts for a result, waited for; its plain copy goes too, as in next(). */
    public static ShadowActivity.IntentForResult forResult(final Activity activity) throws Exception {
        final ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        await(() -> (found[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        if (shadowOf(activity).peekNextStartedActivity() == found[0].intent) {
            shadowOf(activity).getNextStartedActivity();
        }
        return found[0];
    }

    /** Opens the screen an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts that a screen shows, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
