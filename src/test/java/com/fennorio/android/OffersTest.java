/*
 * Walks the offers flow from Home: the offers list with its footer paging, a package's goods
 * counts and total, the order and payment screens, coupons, the login detour, web pages, and the
 * shops list with its failures. The device's last location is set through the shadow
 * LocationManager before the main screen is built, and with that fix the list comes nearest first.
 * Without it, the list keeps the server's order. Server calls are forced to fail by path with
 * AppRun.fail, and going offline means clearing the active network on the shadow
 * ConnectivityManager. Results between screens are relayed by hand through receiveResult, as in
 * the other test classes.
 */
package com.fennorio.android;

import static com.fennorio.android.AppRun.FAILED;
import static com.fennorio.android.AppRun.await;
import static com.fennorio.android.AppRun.next;
import static com.fennorio.android.AppRun.open;
import static com.fennorio.android.AppRun.text;
import static com.fennorio.android.AppRun.told;
import static com.fennorio.android.ShopsTest.column;
import static com.fennorio.android.ShopsTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennorio.android.ui.FSDetailActivity;
import com.fennorio.android.ui.FeatureServiceActivity;
import com.fennorio.android.ui.LoginActivity;
import com.fennorio.android.ui.MainActivity;
import com.fennorio.android.ui.PartnerDetailActivity;
import com.fennorio.android.ui.PaymentActivity;
import com.fennorio.android.ui.SProOrderActivity;
import com.fennorio.android.ui.SProPartnersActivity;
import com.fennorio.android.ui.UseCouponActivity;
import com.fennorio.android.ui.selfview.DropDownListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class OffersTest {

    @Before
    public void setUp() throws Exception {
        AppRun.server();
    }

    /** The device's last fix, which the main screen hands on as the user's lat/lng. */
    private static void at(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        // The location permission is granted and the fix stored under the network provider, so the
        // screens that read the last known network location find it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    /** Home's entry to the offers, with the list loaded. */
    private static FeatureServiceActivity offers(MainActivity main, final int rows) throws Exception {
        // Home is selected and its entry point awaited before the click, so the helper works
        // whichever tab was showing, including after AppRun.login.
        main.selectHomeTab(null);
        AppRun.await(() -> main.findViewById(R.id.special_store_entry_point) != null);
        main.findViewById(R.id.special_store_entry_point).performClick();
        FeatureServiceActivity offers = open(next(main));
        // The await ends only when exactly rows titles are visible.
        await(() -> names(offers).size() == rows);
        return offers;
    }

    private static List<String> names(Activity offers) {
        ListView list = (ListView) offers.findViewById(R.id.lv_feature);
        List<String> names = new ArrayList<>();
        // Only visible children are read, and those without a title view are skipped, so the
        // result reflects what is on screen rather than the adapter's count.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tv_feaseritem_title);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** The package of the offer in the row (0: 光谷车美馆's oil change, base fee 30). */
    private static FSDetailActivity offerPackage(MainActivity main, int row) throws Exception {
        FeatureServiceActivity offers = offers(main, 4);
        ListView list = (ListView) offers.findViewById(R.id.lv_feature);
        // The visible child at index row is clicked, with row passed as its position.
        list.performItemClick(list.getChildAt(row), row, 0);
        return open(next(offers));
    }

    private static UseCouponActivity coupons(SProOrderActivity order) throws Exception {
        order.findViewById(R.id.rl_sporder_getcoupon).performClick();
        return open(next(order));
    }

    /** Picks the one coupon the picker offers (confirming it when asked) and hands it back to the order screen. */
    private static void pickTheCoupon(SProOrderActivity order, boolean confirm) throws Exception {
        UseCouponActivity coupons = coupons(order);
        ListView list = list(coupons, R.id.prlv_ucoupon_list);
        // The picker loads its coupons asynchronously, so the row is only tapped once the coupon's
        // name shows in the list.
        ShopsTest.awaitColumn(list, R.id.tv_ucouitem_name, "精致洗车券");
        ShopsTest.row(list, 0).findViewById(R.id.rb_ucoupon_item).performClick();
        coupons.findViewById(R.id.btn_ucoupon_commit).performClick();
        // Some commits raise a confirmation dialog first. The OK press and the idle must come
        // before the picker can finish.
        if (confirm) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(coupons.isFinishing());
        // The picker must finish on its own, and its result intent is then relayed as RESULT_OK to
        // the order screen.
        shadowOf(order).receiveResult(coupons.getIntent(), Activity.RESULT_OK, shadowOf(coupons).getResultIntent());
    }

    /** Taps + (or -) on the package's goods row. */
    private static void count(Activity detail, int row, boolean more) {
        ViewGroup rows = (ViewGroup) detail.findViewById(R.id.ll_fsdet_content);
        ViewGroup counter = (ViewGroup) rows.getChildAt(row).findViewById(R.id.aas_fsdet_as);
        // In the counter, child 0 is the minus button and child 2 the plus button.
        counter.getChildAt(more ? 2 : 0).performClick();
    }

    /** What the web screen that the intent opens is shown: the page at its URL. */
    private static String page(Intent intent) throws Exception {
        // Opens the web screen, reads the last URL its WebView shadow recorded, and fetches that
        // page itself so the test can check the content.
        Activity web = open(intent);
        String url = shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }

    @Test
    public void offersListNearestFirstAndTheProgressEntryShowsTheFirst() throws Exception {
        at(30.51, 114.40);
        FeatureServiceActivity offers = offers(AppRun.main(), 4);
        assertEquals(Arrays.asList("保真换油小保养", "美孚机油套餐", "刹车油更换", "空调清洗套餐"), names(offers));

        offers.findViewById(R.id.ll_featureprogress).performClick();
        Intent web = next(offers);
        // The progress entry opens the web screen with type 3, and its page must describe the
        // nearest offer.
        assertEquals(3, web.getIntExtra("type", 0));
        String html = page(web);
        // The page is passed as the assertion message so a failure shows what was loaded.
        assertTrue(html, html.contains("<h1>保真换油小保养</h1>") && html.contains("光谷车美馆") && html.contains("工时费 ￥30"));
    }

    @Test
    public void withoutAFixOffersComeInSeedOrderAndPageToTheEnd() throws Exception {
        FeatureServiceActivity offers = offers(AppRun.main(), 4);
        assertEquals(Arrays.asList("美孚机油套餐", "空调清洗套餐", "刹车油更换", "保真换油小保养"), names(offers));
        // footerView is a private field of DropDownListView, so it is read by reflection to click
        // the load-more footer.
        Field field = DropDownListView.class.getDeclaredField("footerView");
        field.setAccessible(true);
        final TextView footer = (TextView) field.get(offers.findViewById(R.id.lv_feature));
        footer.performClick();
        // The first footer click loads one more page, raising the adapter count from 4 to 6.
        await(() -> ((ListView) offers.findViewById(R.id.lv_feature)).getAdapter().getCount() == 6);
        footer.performClick();
        // The second click finds nothing more, and both the footer text and a toast say so.
        await(() -> "没有更多了".equals(footer.getText().toString()));
        assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePackageCountsGoodsIntoTheTotalShowsTheirPagesAndOrdersThem() throws Exception {
        at(30.51, 114.40);
        FSDetailActivity detail = offerPackage(AppRun.main(), 0);
        assertEquals("光谷车美馆", text(detail, R.id.tv_fsdet_dname));
        assertEquals("洪山区珞喻路766号", text(detail, R.id.tv_fsdet_address));
        // The total starts at the base fee of 30.0. With one unit of goods row 0 and two of row 1
        // it becomes 308.8. The other tests fix row 0 at 199 (30 + 199 = 229.0), so the two units
        // of row 1 add 79.8, which is 39.9 each — the price shown on that row's page.
        assertEquals("合计：30.0", text(detail, R.id.tv_fsdet_total));
        count(detail, 0, true);
        count(detail, 1, true);
        count(detail, 1, true);
        assertEquals("合计：308.8", text(detail, R.id.tv_fsdet_total));

        ((ViewGroup) detail.findViewById(R.id.ll_fsdet_content)).getChildAt(1).findViewById(R.id.rl_fsdet_prode).performClick();
        // Tapping the goods row opens its web page, which must show the same 39.9 price that went
        // into the total.
        String html = page(next(detail));
        assertTrue(html, html.contains("<h1>机油滤芯</h1>") && html.contains("特惠价 ￥39.9"));

        detail.findViewById(R.id.tv_fsdet_commit).performClick();
        Intent order = next(detail);
        assertEquals(SProOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(308.8, order.getDoubleExtra("servicePrice", 0), 0);
        // Each chosen good is sent as id_count, joined by commas: one of the first and two of the
        // second. Rows left at zero are left out.
        assertEquals("58c0d1e2f3a4b5c6d7e91011_1,58c0d1e2f3a4b5c6d7e91012_2", order.getStringExtra("mProIdStr"));
    }

    @Test
    public void submittingNothingChosenOnlyShowsTheToastAlsoAfterAddingAndTakingBack() throws Exception {
        at(30.51, 114.40);
        FSDetailActivity detail = offerPackage(AppRun.main(), 0);
        detail.findViewById(R.id.tv_fsdet_commit).performClick();
        assertEquals("请选择您需要的商品", ShadowToast.getTextOfLatestToast());
        count(detail, 1, true);
        // Adding and then taking back one unit leaves nothing chosen. The same toast must show
        // again, and no screen may start.
        count(detail, 1, false);
        ShadowToast.reset();
        detail.findViewById(R.id.tv_fsdet_commit).performClick();
        assertEquals("请选择您需要的商品", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void theOrderIsPlacedOnTheServerAndItsAmountGoesToPayment() throws Exception {
        at(30.51, 114.40);
        FSDetailActivity detail = offerPackage(AppRun.login(), 0);
        count(detail, 0, true);
        detail.findViewById(R.id.tv_fsdet_commit).performClick();
        SProOrderActivity order = open(next(detail));
        assertEquals("产品：保真换油小保养", text(order, R.id.tv_sproder_name));
        // 229.0 is the base fee of 30 plus one unit of goods row 0 at 199.
        assertEquals("应付：￥229.0", text(order, R.id.tv_sproder_price));

        order.findViewById(R.id.tv_sporder_commit).performClick();
        Intent payment = next(order);
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        // The order id comes back from the server, and the payment screen shows the same amount as
        // the order screen.
        assertEquals("SP000001", payment.getStringExtra("orderId"));
        Activity pay = open(payment);
        assertEquals("￥229.0", text(pay, R.id.order_amount));
        assertEquals("\"保真换油小保养\" 服务线上支付金额", text(pay, R.id.order_name));
    }

    @Test
    public void loggedOutTheOrderAsksForTheLoginFirst() throws Exception {
        at(30.51, 114.40);
        FSDetailActivity detail = offerPackage(AppRun.main(), 0);
        count(detail, 2, true);
        detail.findViewById(R.id.tv_fsdet_commit).performClick();
        SProOrderActivity order = open(next(detail));
        // Logged out, the order screen starts login right away and finishes itself.
        Intent loginIntent = next(order);
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        assertTrue(order.isFinishing());

        LoginActivity login = open(loginIntent);
        AppRun.signIn(login);
        await(login::isFinishing);

        // After signing in, the package screen is still open, so committing again builds a new
        // order screen. That screen stays, with 75.0 = 30 + one unit of row 2 at 45.
        detail.findViewById(R.id.tv_fsdet_commit).performClick();
        SProOrderActivity again = open(next(detail));
        assertFalse(again.isFinishing());
        assertEquals("应付：￥75.0", text(again, R.id.tv_sproder_price));
    }

    @Test
    public void theAgreementPageFromRegistrationIsBuiltFromTheData() throws Exception {
        MainActivity main = AppRun.main();
        // Choosing Mine while logged out leads to login, and from there registration's agreement
        // link is followed.
        main.selectMyTab(null);
        Activity login = open(next(main));
        login.findViewById(R.id.tv_login_register).performClick();
        Activity register = open(next(login));
        register.findViewById(R.id.tv_register_agreement).performClick();
        String html = page(next(register));
        assertTrue(html, html.contains("<h1>用户服务协议</h1>") && html.contains("<li>注册即表示您同意"));
    }

    @Test
    public void theOffersShopsArePagedAndARowOpensTheShop() throws Exception {
        at(30.51, 114.40);
        FSDetailActivity detail = offerPackage(AppRun.main(), 0);
        detail.findViewById(R.id.rl_fsdet_others).performClick();
        SProPartnersActivity shops = open(next(detail));
        ListView list = list(shops, R.id.list);
        // The first page shows 10 shops. Index 3 is 光谷车美馆, 616m from the fix.
        await(() -> column(list, R.id.title).size() == 10);
        assertEquals("光谷车美馆", column(list, R.id.title).get(3));
        assertEquals("616m", column(list, R.id.distance).get(3));
        // A pull up loads the next page, up to 12 shops; another pull up only brings the
        // no-more-data toast.
        AppRun.pull(shops.findViewById(R.id.list), true);
        await(() -> column(list, R.id.title).size() == 12);
        AppRun.pull(shops.findViewById(R.id.list), true);
        await(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));

        ShopsTest.tapItem(list, 3);
        Intent shop = next(shops);
        assertEquals(PartnerDetailActivity.class.getName(), shop.getComponent().getClassName());
        // The shop's id and type go to the detail screen as extras.
        assertEquals("57b0c1d2e3f4a5b6c7d80004", shop.getStringExtra("id"));
        assertEquals("养", shop.getStringExtra("type"));
    }

    @Test
    public void theOffersShopsEndAFailedLoadAndShowTheirPlaceholderUntilAPullFindsShops() throws Exception {
        at(30.51, 114.40);
        FSDetailActivity detail = offerPackage(AppRun.main(), 0);
        detail.findViewById(R.id.rl_fsdet_others).performClick();
        Intent toShops = next(detail);
        // The failure is switched on after the intent is captured but before the shops screen
        // opens, so its first load fails.
        AppRun.fail("/v1/partner/list", true);
        SProPartnersActivity shops = open(toShops);
        told(FAILED);
        assertFalse(AppRun.waiting());
        AppRun.fail("/v1/partner/list", false);
        PullToRefreshListView pull = (PullToRefreshListView) shops.findViewById(R.id.list);
        ListView list = pull.getRefreshableView();
        // A pull down (false) reloads from the first page, and a pull up (true) asks for the next
        // one.
        AppRun.pull(pull, false);
        await(() -> column(list, R.id.title).size() == 10);
        // a failed next page is asked for again
        AppRun.fail("/v1/partner/list", true);
        ShadowToast.reset();
        AppRun.pull(pull, true);
        told(FAILED);
        AppRun.fail("/v1/partner/list", false);
        AppRun.pull(pull, true);
        await(() -> column(list, R.id.title).size() == 12);
        // a city without these shops: the dialog closes on the placeholder; a pull empties the list at once
        SharedPreferences prefs = shops.getSharedPreferences("com.fennorio.android", 0);
        // The current city id is saved here and put back later, so the steps after the placeholder
        // check run against the first city again.
        String wuhan = prefs.getString("cid", "");
        prefs.edit().putString("cid", "4eb2cf1d03640bdb09167531").commit();
        SProPartnersActivity none = open(toShops);
        PullToRefreshListView nonePull = (PullToRefreshListView) none.findViewById(R.id.list);
        // The placeholder text appears and the waiting dialog must already be closed.
        await(() -> AppRun.texts(nonePull).contains("暂无商家"));
        assertFalse(AppRun.waiting());
        prefs.edit().putString("cid", wuhan).commit();
        AppRun.fail("/v1/partner/list", true);
        AppRun.pull(nonePull, false);
        // With the reload failing, the list is left with a single child. A working reload then
        // fills it with shops and the placeholder text disappears.
        await(() -> nonePull.getRefreshableView().getChildCount() == 1);
        AppRun.fail("/v1/partner/list", false);
        AppRun.pull(nonePull, false);
        await(() -> nonePull.getRefreshableView().getChildCount() > 2);
        assertFalse(AppRun.texts(nonePull).contains("暂无商家"));
    }

    @Test
    public void offersOpenedOfflineLoadFromThePlaceholderAndAFailedPageIsAskedAgain() throws Exception {
        at(30.6, 114.3); // a fix of its own: no other test's list answer, kept 15 s per URL, comes instead of the failure
        MainActivity main = AppRun.main();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Clearing the active network makes the app see itself as offline, and the failing path
        // makes sure the first load fails either way. Both are undone before the placeholder is
        // tapped.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppRun.fail("/v1/activity/special", true);
        FeatureServiceActivity offers = open(new Intent(main, FeatureServiceActivity.class));
        told(FAILED);
        shadowOf(cm).setActiveNetworkInfo(online);
        AppRun.fail("/v1/activity/special", false);
        // Tapping the placeholder starts the load again, and the four offers then show.
        offers.findViewById(R.id.tv_feature_placeholder).performClick();
        await(() -> names(offers).size() == 4);

        Field field = DropDownListView.class.getDeclaredField("footerView");
        field.setAccessible(true);
        TextView footer = (TextView) field.get(offers.findViewById(R.id.lv_feature));
        AppRun.fail("/v1/activity/special", true);
        ShadowToast.reset();
        footer.performClick();
        // The footer shows the loading text as soon as it is clicked, before the failure comes
        // back.
        assertEquals("正在加载...", footer.getText().toString());
        told(FAILED);
        AppRun.fail("/v1/activity/special", false);
        footer.performClick();
        // A second click after the failure loads the page (6 rows), and the footer returns to its
        // load-more text.
        await(() -> ((ListView) offers.findViewById(R.id.lv_feature)).getAdapter().getCount() == 6);
        assertEquals("点击加载更多", footer.getText().toString());
    }

    @Test
    public void aCouponPickedForTheOrderLowersWhatTheServerCharges() throws Exception {
        at(30.51, 114.40);
        FSDetailActivity detail = offerPackage(AppRun.login(), 0);
        count(detail, 0, true);
        detail.findViewById(R.id.tv_fsdet_commit).performClick();
        SProOrderActivity order = open(next(detail));
        pickTheCoupon(order, false);
        assertEquals("精致洗车券", text(order, R.id.tv_sporder_content));
        // The coupon takes 30 off the order: 229.0 becomes 199.0, and payment is asked for the
        // same 199.0.
        assertEquals("应付：￥199.0", text(order, R.id.tv_sproder_price));

        order.findViewById(R.id.tv_sporder_commit).performClick();
        assertEquals("￥199.0", text(open(next(order)), R.id.order_amount));
        // Once the order is placed, the coupon has been used, so the picker has no coupon to
        // offer.
        UseCouponActivity again = coupons(order);
        await(() -> "您没有适用此服务的券".equals(text(again, R.id.tv_ucoupon_placeholder)));
    }

    @Test
    public void aCouponWorthMoreThanThePriceIsConfirmedFirstAndTheServerTakesItOnlyOnce() throws Exception {
        at(30.51, 114.40);
        // Offer row 1 with one unit of its goods row 1 costs less than the coupon, so the picker
        // asks for confirmation and the amount due becomes 0.0.
        FSDetailActivity detail = offerPackage(AppRun.login(), 1);
        count(detail, 1, true);
        detail.findViewById(R.id.tv_fsdet_commit).performClick();
        SProOrderActivity order = open(next(detail));
        pickTheCoupon(order, true);
        assertEquals("应付：￥0.0", text(order, R.id.tv_sproder_price));

        // The order is committed twice in a row. The second commit must end in the
        // network-unstable toast.
        order.findViewById(R.id.tv_sporder_commit).performClick();
        order.findViewById(R.id.tv_sporder_commit).performClick();
        await(() -> "网络不稳定，请稍后再试。。。。".equals(ShadowToast.getTextOfLatestToast()));
    }
}
