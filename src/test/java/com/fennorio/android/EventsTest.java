/*
 * Exercises the activity screens under Robolectric: the activity list and its paging, detail, the
 * sign-up form and its checks, payment of the deposit, the shops taking part and the user's
 * activity orders. Tests start the server in setUp and reset AppRun's paid switch in tearDown; the
 * helpers chain from Home through list and detail to the form, each waiting until the next screen
 * has its data. Lists are pull-to-refresh views whose adapter has one leading position before the
 * rows, so row helpers add one to the index. Failure paths switch a request path to failing with
 * AppRun.fail and check the message told and that no wait is left.
 */
package com.fennorio.android;

import static com.fennorio.android.AppRun.FAILED;
import static com.fennorio.android.AppRun.await;
import static com.fennorio.android.AppRun.next;
import static com.fennorio.android.AppRun.open;
import static com.fennorio.android.AppRun.refresh;
import static com.fennorio.android.AppRun.refreshing;
import static com.fennorio.android.AppRun.text;
import static com.fennorio.android.AppRun.texts;
import static com.fennorio.android.AppRun.told;
import static com.fennorio.android.AppRun.waiting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.fennorio.android.ui.ActPartnersActivity;
import com.fennorio.android.ui.ActivitiesActivity;
import com.fennorio.android.ui.ActivityDetailActivity;
import com.fennorio.android.ui.ActivityNoticeActivity;
import com.fennorio.android.ui.LoginActivity;
import com.fennorio.android.ui.MainActivity;
import com.fennorio.android.ui.PartnerDetailActivity;
import com.fennorio.android.ui.PaymentActivity;
import com.fennorio.android.util.RequestHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * Id of the first activity in the list, the fee-paying one; the unpaid order's shops link
     * carries it.
     */
    private static final String DRIVE = "56a1f0c2e4b0a1b2c3d40201";

    @Before
    public void setUp() throws Exception {
        AppRun.server();
    }

    @After
    public void tearDown() throws Exception {
        // paid is switched on by the payment tests through a static call, so it is set back here
        // after every test.
        AppRun.paid(false);
    }

    // Helpers: lists, pulls, dialogs and the way from Home to an activity's sign-up form.

    private static ListView rows(final Activity a, int id, final int rows) throws Exception {
        // Unwraps the refreshable list and waits until the data rows, count minus header views,
        // equal the expected number, for example 3 after the first page and 4 after one more page.
        final ListView list = ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() - list.getHeaderViewsCount() == rows;
            }
        });
        return list;
    }

    private static View row(ListView list, int i) {
        // Adapter position i + 1 skips the leading header position, so row 0 is adapter position
        // 1; a fresh view is built each time, not the one on screen.
        return list.getAdapter().getView(i + 1, null, list);
    }

    private static String row(ListView list, int i, int id) {
        return ((TextView) row(list, i).findViewById(id)).getText().toString();
    }

    private static void tap(ListView list, int i) {
        // Clicks with the same shifted position, so tap(list, 1) reports adapter position 2 with
        // id 0.
        list.performItemClick(row(list, i), i + 1, 0);
    }

    private static AlertDialog dialog() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // Progress dialogs are AlertDialogs too, so they are excluded to keep a wait
                // spinner from being taken for the answer.
                return d != null && d.isShowing() && !(d instanceof ProgressDialog);
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Home → activity list, with its first page shown. */
    private static Activity activities(Activity main) throws Exception {
        main.findViewById(R.id.activity_entry_point).performClick();
        Activity list = open(next(main));
        rows(list, R.id.activities, 3);
        return list;
    }

    /** Home → list → the activity in that row, once its detail has come. */
    private static Activity detail(Activity main, int row) throws Exception {
        Activity list = activities(main);
        tap(rows(list, R.id.activities, 3), row);
        final Activity detail = open(next(list));
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The sign-up button becomes enabled once the detail has loaded, which is the
                // signal used here.
                return detail.findViewById(R.id.sign_up).isEnabled();
            }
        });
        return detail;
    }

    /** Logged in, on Home. */
    private static MainActivity home() throws Exception {
        MainActivity main = AppRun.login();
        // Selecting the home tab and idling the looper after login lets Home's activity entry be
        // clicked.
        main.selectHomeTab(null);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Home → list → detail → the sign-up form of the activity in that row. */
    private static Activity form(Activity main, int row) throws Exception {
        Activity detail = detail(main, row);
        detail.findViewById(R.id.sign_up).performClick();
        // The form is opened straight from the intent; when logged out the form itself goes on to
        // Login, which loggedOutTheFormSendsToLoginFirst checks.
        return open(next(detail));
    }

    private static void signUp(Activity form, String name, String phone, String adults, String children) {
        ((EditText) form.findViewById(R.id.et_actregi_name)).setText(name);
        ((EditText) form.findViewById(R.id.et_actregi_phone)).setText(phone);
        ((EditText) form.findViewById(R.id.et_actregi_adultnum)).setText(adults);
        ((EditText) form.findViewById(R.id.et_actregi_childnum)).setText(children);
        // All four fields are overwritten on each call, so one form can be reused for several
        // cases; an empty string clears a field.
        form.findViewById(R.id.btn_actregi_regis).performClick();
    }

    // The jobs.

    @Test
    public void activityListShowsPricesAndCountsPagesOnAndOpensTheDetail() throws Exception {
        Activity activities = activities(AppRun.main());
        ListView list = rows(activities, R.id.activities, 3);
        // Row 0 shows title, current price, original price and a count of two signed up; row 2 is
        // priced as a discount and shows no sign-up count.
        assertEquals("[亲子自驾游·木兰草原, 现价￥120.0, ￥200.0, 2人已报名]", texts(row(list, 0)).toString());
        assertEquals("免费", row(list, 1, R.id.price));
        assertEquals("现价0.8折", row(list, 2, R.id.price));
        assertEquals("0.9折", row(list, 2, R.id.normal_price));
        assertEquals("", row(list, 2, R.id.registered_count));

        // Pulling up loads the next page, adding one row to make 4.
        AppRun.pull(activities.findViewById(R.id.activities), true);
        assertEquals("夜间安全驾驶课", row(rows(activities, R.id.activities, 4), 3, R.id.activity_title));

        tap(list, 1);
        Intent detail = next(activities);
        assertEquals(ActivityDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("56a1f0c2e4b0a1b2c3d40202", detail.getStringExtra("ACTIVITY_ID"));
        assertEquals("免费洗车体验日", detail.getStringExtra("title"));
    }

    @Test
    public void signUpWithAFeeRecordsTheMembersAndLeadsThroughPaymentToTheOrder() throws Exception {
        Activity form = form(home(), 0);
        assertEquals("报名成人总数", text(form, R.id.tv_actregi_title));
        // Two adults and one child; the fee dialog reports a 360 total and a 150 deposit, leaving
        // 360 − 150 = 210 to pay on site.
        signUp(form, "张明", AppRun.PHONE, "2", "1");
        AlertDialog dialog = dialog();
        assertTrue(shadowOf(dialog).getMessage().toString()
                .endsWith("本活动总金额360 元，需付定金150 元。，剩余210元现场支付，马上去支付吗？"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming leads to payment with the deposit, not the total, as orderAmount.
        Intent pay = next(form);
        String orderId = pay.getStringExtra("orderId");
        assertEquals("150", pay.getStringExtra("orderAmount"));
        assertEquals("活动 \"亲子自驾游·木兰草原\" 线上支付金额", pay.getStringExtra("orderName"));

        AppRun.paid(true);
        Activity payment = open(pay);
        payment.findViewById(R.id.pay_button).performClick();
        Activity success = open(next(payment));
        success.findViewById(R.id.gotoOrder).performClick();
        Activity orders = open(next(success));
        // Through payment success to the orders list, where the new order is the first row.
        ListView list = rows(orders, R.id.list, 4);
        assertEquals(orderId, row(list, 0, R.id.order_id));

        Activity detail = detail(AppRun.main(), 0);
        // The count rose from 2 to 5: the two adults and one child just signed up added three.
        assertEquals("5人已报名", text(detail, R.id.registered_count));
    }

    @Test
    public void signUpWithoutFeeShowsTheMessageUntilThePlacesAreGone() throws Exception {
        Activity main = home();
        Activity form = form(main, 1);
        assertEquals("报名车辆总数", text(form, R.id.tv_actregi_title));
        // The free activity counts cars, so the children counter is hidden and an empty child
        // count is accepted.
        assertEquals(View.GONE, form.findViewById(R.id.childrenCounter).getVisibility());
        signUp(form, "张明", AppRun.PHONE, "1", "");
        AlertDialog dialog = dialog();
        assertEquals("报名成功", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's click handler finish the form.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());

        form = form(main, 1);
        // A second sign-up finds no places left and gets a custom dialog with title and content
        // views instead of a plain message.
        signUp(form, "阿丽", "13900139000", "1", "");
        dialog = dialog();
        assertEquals("报名失败", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("名额不足，仅剩0个名额", ((TextView) dialog.findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void loggedOutTheFormSendsToLoginFirst() throws Exception {
        Activity detail = detail(AppRun.main(), 0);
        detail.findViewById(R.id.sign_up).performClick();
        Activity form = open(next(detail));
        Intent login = next(form);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login intent names the registration screen in cls, and the form finishes itself.
        assertEquals("com.fennorio.android.ui.ActivityRegistrationActivity", login.getStringExtra("cls"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void shopsOfAnActivityNearestFirstPageByPageAndOpenTheShop() throws Exception {
        Activity main = AppRun.main();
        // A stored position lets the shops list show distances, nearest first: 3.2km, then 5.6km.
        main.getSharedPreferences("com.fennorio.android", 0).edit()
                .putString("lng", "114.30").putString("lat", "30.59").commit();
        Activity detail = detail(main, 0);
        detail.findViewById(R.id.partners).performClick();
        Activity shops = open(next(detail));
        ListView list = rows(shops, R.id.list, 3);
        assertEquals("江城快修", row(list, 0, R.id.title));
        assertEquals("3.2km", row(list, 0, R.id.distance));
        assertEquals("5.6km", row(list, 1, R.id.distance));

        AppRun.pull(shops.findViewById(R.id.list), true);
        assertEquals("光谷养护站", row(rows(shops, R.id.list, 4), 3, R.id.title));
        // A second pull past the last page answers with the no-more-data toast instead of rows.
        AppRun.pull(shops.findViewById(R.id.list), true);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "没有更多数据了".equals(ShadowToast.getTextOfLatestToast());
            }
        });

        tap(list, 0);
        Intent shop = next(shops);
        assertEquals(PartnerDetailActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("56a1f0c2e4b0a1b2c3d40602", shop.getStringExtra("id"));
        // The shop intent is marked as coming from an activity.
        assertTrue(shop.getBooleanExtra("fromactivity", false));
        final Activity partner = open(shop);
        await(() -> "江城快修".equals(text(partner, R.id.name)));
    }

    @Test
    public void activityOrdersShowCodesAndShopsPayTheUnpaidAndReloadWhenPaid() throws Exception {
        Activity main = AppRun.login();
        main.findViewById(R.id.mine_act_orders).performClick();
        final Activity orders = open(next(main));
        final ListView list = rows(orders, R.id.list, 3);
        View unpaid = row(list, 0);
        assertEquals("A202612010004", ((TextView) unpaid.findViewById(R.id.order_id)).getText().toString());
        // The unpaid order has no verify code image; the free order in row 1 shows its code,
        // expiry, shop and the note that it has no order number.
        assertEquals(View.GONE, unpaid.findViewById(R.id.verify_codeimg).getVisibility());
        List<String> free = texts(row(list, 1));
        assertTrue(free.toString(), free.contains("不需要支付，暂无订单号") && free.contains("265731")
                && free.contains("过期时间:2030-06-30 18:00") && free.contains("江城快修"));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.verify_codeimg).getVisibility());
        View expired = row(list, 2);
        assertEquals(View.VISIBLE, expired.findViewById(R.id.tv_actord_remind).getVisibility());
        assertEquals(View.GONE, expired.findViewById(R.id.ll_actord_btn).getVisibility());
        // Drawing the unpaid order into the expired row's view must hide the reminder and show the
        // button row again.
        View reused = list.getAdapter().getView(1, expired, list); // rows are recycled: the unpaid order on them
        assertEquals(View.GONE, reused.findViewById(R.id.tv_actord_remind).getVisibility());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.ll_actord_btn).getVisibility());
        // Redrawing onto the free order's view must turn the pay button back on and reset the id
        // text color to #333333.
        reused = list.getAdapter().getView(1, row(list, 1), list);
        assertTrue(reused.findViewById(R.id.payment_button).isEnabled());
        assertEquals(Color.parseColor("#333333"), ((TextView) reused.findViewById(R.id.order_id)).getCurrentTextColor());

        unpaid.findViewById(R.id.partner).performClick();
        Intent shops = next(orders);
        assertEquals(ActPartnersActivity.class.getName(), shops.getComponent().getClassName());
        assertEquals(DRIVE, shops.getStringExtra("activityId"));

        assertEquals("支付", ((TextView) unpaid.findViewById(R.id.payment_button)).getText().toString());
        unpaid.findViewById(R.id.payment_button).performClick();
        // The pay click starts payment for a result; that intent carries this order's id and its
        // amount of 100.
        Intent pay = AppRun.forResult(orders).intent;
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("A202612010004", pay.getStringExtra("orderId"));
        assertEquals("100", pay.getStringExtra("orderAmount"));

        AppRun.paid(true);
        Activity payment = open(pay);
        payment.findViewById(R.id.pay_button).performClick();
        // The payment result is handed back by hand; the orders list clears at once and then
        // reloads its three rows.
        shadowOf(orders).receiveResult(pay, shadowOf(payment).getResultCode(), null);
        assertEquals(0, list.getCount() - list.getHeaderViewsCount());
        rows(orders, R.id.list, 3);
    }

    @Test
    public void failedLoadsEndTheWaitAndTellTheUserAndPullUpAgainLoadsTheSamePage() throws Exception {
        Activity activities = activities(AppRun.main());
        View view = activities.findViewById(R.id.activities);
        AppRun.fail("/v1/partner/activities", true);
        refresh(view, true);
        // A failing refresh tells FAILED and ends refreshing; the next pull, with the path working
        // again, still brings page 2's row, so the failure did not move the page on.
        told(FAILED);
        assertFalse(refreshing(view));
        AppRun.fail("/v1/partner/activities", false);
        AppRun.pull(view, true);
        assertEquals("夜间安全驾驶课", row(rows(activities, R.id.activities, 4), 3, R.id.activity_title));
        AppRun.fail("/v1/partner/activities", true);
        RequestQueue queue = AppRun.queue(RequestHelper.getInstance(activities));
        // With the queue stopped, an activities screen is built and destroyed; restarting the
        // queue lets its request be answered after the screen is gone, and the wait checks that no
        // wait dialog remains.
        queue.stop(); // the answer comes to a screen that is gone
        Robolectric.buildActivity(ActivitiesActivity.class).setup().pause().stop().destroy();
        queue.start();
        await(() -> !waiting());
        AppRun.fail("/v1/partner/activities", false);

        MainActivity main = home();
        Activity form = form(main, 0);
        AppRun.fail("/v1/activity/members", true);
        // A failing member request ends the sign-up wait with the failure message.
        signUp(form, "张明", AppRun.PHONE, "2", "1");
        told(FAILED);
        assertFalse(waiting());

        AppRun.fail("/v1/user/activities", true);
        ShopsTest.mine(main, R.id.mine_act_orders);
        told(FAILED);
        assertFalse(waiting());
        AppRun.fail("/v1/user/activities", false);
        // With no active network the orders list must still load its three rows, without a wait
        // dialog.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        rows(ShopsTest.mine(main, R.id.mine_act_orders), R.id.list, 3); // no wait dialog while offline; the list still comes
    }

    @Test
    public void shopsOfAnActivityShowNoneFailedLoadsAndRowsOnAnyRecycledView() throws Exception {
        Activity main = AppRun.main();
        main.getSharedPreferences("com.fennorio.android", 0).edit().putString("cid", CouponsTest.ZHENGZHOU).commit();
        Intent intent = new Intent(main, ActPartnersActivity.class).putExtra("activityId", DRIVE);
        Activity none = open(intent);
        // With the ZHENGZHOU cid there are no shops, so opening and refreshing both toast no more
        // data and leave no wait.
        told("没有更多数据了");
        assertFalse(waiting());
        refresh(none.findViewById(R.id.list), true);
        told("没有更多数据了");

        main.getSharedPreferences("com.fennorio.android", 0).edit().putString("cid", "4eb2cf1d03640bdb09167520")
                .putString("lng", "114.30").putString("lat", "30.59").commit();
        Activity shops = open(intent);
        View view = shops.findViewById(R.id.list);
        ListView list = rows(shops, R.id.list, 3);
        // A plain TextView as convertView has no holder, so the adapter has to build a fresh row
        // and still fill it.
        View shop = list.getAdapter().getView(1, new TextView(shops), list); // a recycled row without a holder
        assertEquals("江城快修", ((TextView) shop.findViewById(R.id.title)).getText().toString());
        AppRun.fail("/v1/activity/partners", true);
        refresh(view, true);
        told(FAILED);
        assertFalse(refreshing(view));
        AppRun.fail("/v1/activity/partners", false);
        AppRun.pull(view, true);
        assertEquals("光谷养护站", row(rows(shops, R.id.list, 4), 3, R.id.title));
        AppRun.fail("/v1/activity/partners", true);
        // A refresh in the other direction empties the list before the request fails; a further
        // refresh on the emptied list must still tell FAILED.
        refresh(view, false);
        assertEquals(0, list.getCount() - list.getHeaderViewsCount());
        told(FAILED);
        refresh(view, true); // on the emptied list
        told(FAILED);
    }

    // The rules and branches the jobs rest on.

    @Test
    public void theFormRefusesBadNamePhoneAndCountsAndItsNoticeBoxOpensTheNotice() throws Exception {
        Activity form = form(home(), 0);
        // Each case is name, phone, adult count, child count and expected toast: empty name, empty
        // phone, a 10-digit phone, and adult or child counts of 0, 1000 or empty.
        String[][] cases = {
                {"", AppRun.PHONE, "1", "1", "您的昵称不能为空"},
                {"张明", "", "1", "1", "手机号码不能为空"},
                {"张明", "1380013800", "1", "1", "请输入正确格式的手机号码"},
                {"张明", AppRun.PHONE, "0", "1", "请输入正确的数目"},
                {"张明", AppRun.PHONE, "1000", "1", "请输入正确的数目"},
                {"张明", AppRun.PHONE, "", "1", "请输入正确的数目"},
                {"张明", AppRun.PHONE, "1", "", "请输入正确的数目"},
                {"张明", AppRun.PHONE, "1", "0", "请输入正确的数目"},
        };
        for (String[] c : cases) {
            // Toasts are reset so the latest one belongs to this case; the assertion message names
            // phone and counts to tell a failing case apart.
            ShadowToast.reset();
            signUp(form, c[0], c[1], c[2], c[3]);
            assertEquals(c[1] + "/" + c[2] + "/" + c[3], c[4], ShadowToast.getTextOfLatestToast());
        }

        CheckBox notice = (CheckBox) form.findViewById(R.id.cb_actregi_notice);
        notice.setChecked(true);
        // Clicking an already checked box keeps it checked and opens the notice page, whose text
        // is checked for the line about adult counts.
        notice.performClick();
        assertTrue(notice.isChecked());
        Activity page = open(next(form));
        assertEquals(ActivityNoticeActivity.class, page.getClass());
        assertTrue(text(page, R.id.notice).contains("报名成人总数包含报名人本人"));
    }
}
