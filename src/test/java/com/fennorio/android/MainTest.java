/*
 * Drives the main screen under Robolectric and checks tab switching, Back and exit, the update
 * offer, the Mine page and the Tools page. Each test gets a MainActivity from AppRun, taps a tab,
 * row or key, and then checks one of three things: the fragment in the container, the intent the
 * tap started, or the latest AlertDialog. Back and dialog presses idle the main looper afterwards,
 * so fragment swaps and finishes have run before the asserts. The update tests must set
 * MainActivity's static counter and the installed versionName before the activity is built, which
 * is why checkingUpdates does both before calling AppRun.main.
 */
package com.fennorio.android;

import static com.fennorio.android.AppRun.await;
import static com.fennorio.android.AppRun.next;
import static com.fennorio.android.AppRun.open;
import static com.fennorio.android.AppRun.text;
import static com.fennorio.android.HomeTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.fennorio.android.ui.ActOrdersActivity;
import com.fennorio.android.ui.BalanceActivity;
import com.fennorio.android.ui.CarBrandsActivity;
import com.fennorio.android.ui.CartActivity;
import com.fennorio.android.ui.CitySelectActivity;
import com.fennorio.android.ui.CommentListActivity;
import com.fennorio.android.ui.ConsultInsureActivity;
import com.fennorio.android.ui.DissPlateActivity;
import com.fennorio.android.ui.FeedbackActivity;
import com.fennorio.android.ui.HomeFragment;
import com.fennorio.android.ui.LoginActivity;
import com.fennorio.android.ui.MainActivity;
import com.fennorio.android.ui.ManageShipAddActivity;
import com.fennorio.android.ui.NewsListActivity;
import com.fennorio.android.ui.OnLineCouponsActivity;
import com.fennorio.android.ui.ProductOrdersActivity;
import com.fennorio.android.ui.RescueListActivity;
import com.fennorio.android.ui.ScoreActivity;
import com.fennorio.android.ui.ServiceOrdersActivity;
import com.fennorio.android.ui.ToolFragment;
import com.fennorio.android.ui.UserInformationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** The main screen: tabs, Back and exit, the update check, Mine and Tools. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Before
    public void setUp() throws Exception {
        // Every test here starts from the same state that HomeTest.fresh builds for the home
        // screen tests.
        HomeTest.fresh();
    }

    private static Object shown(MainActivity main) {
        // Returns whichever fragment currently sits in R.id.container, or null if there is none.
        // The tests identify the shown tab by this fragment's type.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void back(MainActivity main) {
        // onKeyDown is called directly on the activity rather than dispatched through the window,
        // so only the activity's own Back handling is exercised. The idle then runs whatever it
        // posted, such as a fragment swap or the exit dialog.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(int button) {
        // Acts only on the most recently shown AlertDialog. If no dialog was shown,
        // getLatestAlertDialog returns null and this line throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screens a view's taps start, one per view,; each must be the expected one. */
    private static void opens(Activity main, int[] views, Class<?>[] screens) throws Exception {
        // The arrays are parallel, so views[i] must start screens[i]. Each click's intent is taken
        // by next before the following click, so every row is checked on its own.
        for (int i = 0; i < views.length; i++) {
            main.findViewById(views[i]).performClick();
            assertEquals(screens[i].getName(), next(main).getComponent().getClassName());
        }
    }

    @Test
    public void backOnAnotherTabReturnsHome() throws Exception {
        MainActivity main = AppRun.main();
        tab(main, R.id.tool_tab_icon);
        assertTrue(shown(main) instanceof ToolFragment);
        // On the Tools tab, Back swaps Home back into the container and leaves the activity
        // running.
        back(main);
        assertTrue(shown(main) instanceof HomeFragment);
        assertFalse(main.isFinishing());
    }

    /** Back on Home asks; Cancel keeps everything, OK closes the open screens and the main screen. */
    @Test
    public void backOnHomeAsksAndOkClosesTheScreens() throws Exception {
        MainActivity main = AppRun.main();
        // A feature screen is opened from Home first so the test can show that OK also finishes
        // screens above the main one, not just the main screen.
        main.findViewById(R.id.special_store_entry_point).performClick();
        Activity feature = open(next(main));
        back(main);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出吗？", shadowOf(ask).getMessage().toString());
        // Cancel is the negative button. After it, neither the feature screen nor the main screen
        // may be finishing.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(feature.isFinishing() || main.isFinishing());
        // The second Back must raise the exit question again, and press then acts on that newer
        // dialog.
        back(main);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(feature.isFinishing() && main.isFinishing());
    }

    @Test
    public void mineWhileLoggedOutOpensLogin() throws Exception {
        MainActivity main = AppRun.main();
        tab(main, R.id.my_tab_icon);
        Intent login = next(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The refer extra "main" travels with the login intent, and the main screen finishes
        // itself instead of showing Mine.
        assertEquals("main", login.getStringExtra("refer"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void mineShowsTheUsersNicknameScoreAndBalanceAndEachRowOpensItsScreen() throws Exception {
        final MainActivity main = AppRun.login();
        // Nickname and balance are filled in asynchronously after login, so await polls until both
        // texts match. The score is read only once the await has passed.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return text(main, R.id.mine_nickname).equals("小明") && text(main, R.id.mine_balance).equals("35.50");
            }
        });
        assertEquals("1280", text(main, R.id.mine_score));
        opens(main, new int[] {R.id.mine_profile, R.id.mine_coupons, R.id.mine_service_orders, R.id.mine_product_orders,
                R.id.mine_act_orders, R.id.mine_comments, R.id.mine_addresses, R.id.mine_cart, R.id.mine_news,
                R.id.mine_feedback, R.id.mine_car}, new Class<?>[] {UserInformationActivity.class,
                OnLineCouponsActivity.class, ServiceOrdersActivity.class, ProductOrdersActivity.class,
                ActOrdersActivity.class, CommentListActivity.class, ManageShipAddActivity.class, CartActivity.class,
                NewsListActivity.class, FeedbackActivity.class, CarBrandsActivity.class});
        // Balance and score are checked apart from opens because their intents must also carry the
        // shown values as string extras ("35.50" and "1280").
        main.findViewById(R.id.mine_balance_row).performClick();
        Intent balance = next(main);
        assertEquals(BalanceActivity.class.getName(), balance.getComponent().getClassName());
        assertEquals("35.50", balance.getStringExtra("balance"));
        main.findViewById(R.id.mine_score_row).performClick();
        Intent score = next(main);
        assertEquals(ScoreActivity.class.getName(), score.getComponent().getClassName());
        assertEquals("1280", score.getStringExtra("score"));
    }

    @Test
    public void toolsShowsTheCityAndEachRowOpensItsScreen() throws Exception {
        MainActivity main = AppRun.main();
        tab(main, R.id.tool_tab_icon);
        assertEquals("武汉", text(main, R.id.tool_city_name));
        opens(main, new int[] {R.id.tool_diss_plate, R.id.tool_insure, R.id.tool_rescue, R.id.tool_city},
                new Class<?>[] {DissPlateActivity.class, ConsultInsureActivity.class, RescueListActivity.class,
                        CitySelectActivity.class});
    }

    private static MainActivity checkingUpdates(String installed) throws Exception {
        // MainActivity's static counter is set to 1 before AppRun.main builds the activity, so the
        // value is already in place when the activity is created.
        AppRun.setStatic(MainActivity.class, "counter", 1);
        // The versionName in the shadow package manager's info for the app's own package is
        // overwritten, so the app reads the given string as its installed version.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = installed;
        return AppRun.main();
    }

    @Test
    public void aNewerVersionOnTheServerIsOffered() throws Exception {
        MainActivity main = checkingUpdates("1.0");
        // The update check answers asynchronously, so the test polls until some AlertDialog has
        // been shown.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(offer).getTitle().toString());
        // Only the start of the release notes is fixed here, because the message goes on past its
        // first line.
        assertTrue(shadowOf(offer).getMessage().toString().startsWith("1. 首页新增天气与限时抢券"));
        press(DialogInterface.BUTTON_POSITIVE);
        // OK hands the APK link to an ACTION_VIEW intent; the app does not download the file
        // itself.
        Intent download = next(main);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://api.app-server.example/apk/fennorio-1.2.0.apk", download.getDataString());
    }

    /** Versions compare part by part as numbers: the server's 1.2.0 is not above 1.2.0, nor above 1.10. */
    @Test
    public void noOfferWhenTheServersVersionIsNotAbove() throws Exception {
        // Each iteration builds a fresh main screen with another installed version. Take "1.10"
        // against 1.2.0: compared part by part, 1 equals 1 and then 2 is below 10, so there is no
        // offer. A plain string comparison would put "1.2.0" above "1.10", because '2' sorts after
        // '1'.
        for (String installed : new String[] {"1.2.0", "1.10"}) {
            final MainActivity main = checkingUpdates(installed);
            await(new Callable<Boolean>() {
                public Boolean call() {
                    // A non-empty title shows the screen is up. No event marks the absence of a
                    // dialog, so the fixed 500 ms sleep and the idle give a late offer time to
                    // appear before the null check.
                    return text(main, R.id.actionbar_title).length() > 0;
                }
            });
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }
}
