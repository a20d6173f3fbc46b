package com.fennorio.android;

import static com.fennorio.android.AppRun.await;
import static com.fennorio.android.AppRun.next;
import static com.fennorio.android.AppRun.open;
import static com.fennorio.android.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fennorio.android.ui.FSDetailActivity;
import com.fennorio.android.ui.FeatureServiceActivity;
import com.fennorio.android.ui.LoginActivity;
import com.fennorio.android.ui.MainActivity;
import com.fennorio.android.ui.PaymentActivity;
import com.fennorio.android.ui.SProOrderActivity;
import com.fennorio.android.ui.selfview.DropDownListView;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.PrefReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    private static final String OIL = "58c0d1e2f3a4b5c6d7e90001";

    @Before
    public void setUp() throws Exception {
        AppRun.server();
        // The app's preference readers keep the first context they get: hand them this test's.
        for (Class<?> type : new Class<?>[] {PrefReader.class, Authenticator.class}) {
            Field instance = type.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** The device's last fix, which the main screen hands on as the user's lat/lng. */
    private static void at(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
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
        main.selectHomeTab(null);
        AppRun.await(() -> main.findViewById(R.id.special_store_entry_point) != null);
        main.findViewById(R.id.special_store_entry_point).performClick();
        FeatureServiceActivity offers = open(next(main));
        await(() -> names(offers).size() == rows);
        return offers;
    }

    private static List<String> names(Activity offers) {
        ListView list = (ListView) offers.findViewById(R.id.lv_feature);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tv_feaseritem_title);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** The nearest offer's package (光谷车美馆's, base fee 30), opened from its row. */
    private static FSDetailActivity oilPackage(MainActivity main) throws Exception {
        FeatureServiceActivity offers = offers(main, 4);
        ListView list = (ListView) offers.findViewById(R.id.lv_feature);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return open(next(offers));
    }

    /** Taps + (or -) on the package's goods row. */
    private static void count(Activity detail, int row, boolean more) {
        ViewGroup rows = (ViewGroup) detail.findViewById(R.id.ll_fsdet_content);
        ViewGroup counter = (ViewGroup) rows.getChildAt(row).findViewById(R.id.aas_fsdet_as);
        counter.getChildAt(more ? 2 : 0).performClick();
    }

    /** What the web screen that the intent opens is shown: the page at its URL. */
    private static String page(Intent intent) throws Exception {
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
        assertEquals(3, web.getIntExtra("type", 0));
        String html = page(web);
        assertTrue(html, html.contains("<h1>保真换油小保养</h1>") && html.contains("光谷车美馆") && html.contains("工时费 ￥30"));
    }

    @Test
    public void withoutAFixOffersComeInSeedOrderAndPageToTheEnd() throws Exception {
        FeatureServiceActivity offers = offers(AppRun.main(), 4);
        assertEquals(Arrays.asList("美孚机油套餐", "空调清洗套餐", "刹车油更换", "保真换油小保养"), names(offers));
        Field field = DropDownListView.class.getDeclaredField("footerView");
        field.setAccessible(true);
        final TextView footer = (TextView) field.get(offers.findViewById(R.id.lv_feature));
        footer.performClick();
        await(() -> ((ListView) offers.findViewById(R.id.lv_feature)).getAdapter().getCount() == 6);
        footer.performClick();
        await(() -> "没有更多了".equals(footer.getText().toString()));
        assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePackageCountsGoodsIntoTheTotalShowsTheirPagesAndOrdersThem() throws Exception {
        at(30.51, 114.40);
        FSDetailActivity detail = oilPackage(AppRun.main());
        assertEquals("光谷车美馆", text(detail, R.id.tv_fsdet_dname));
        assertEquals("洪山区珞喻路766号", text(detail, R.id.tv_fsdet_address));
        assertEquals("合计：30.0", text(detail, R.id.tv_fsdet_total));
        count(detail, 0, true);
        count(detail, 1, true);
        count(detail, 1, true);
        assertEquals("合计：308.8", text(detail, R.id.tv_fsdet_total));

        ((ViewGroup) detail.findViewById(R.id.ll_fsdet_content)).getChildAt(1).findViewById(R.id.rl_fsdet_prode).performClick();
        String html = page(next(detail));
        assertTrue(html, html.contains("<h1>机油滤芯</h1>") && html.contains("特惠价 ￥39.9"));

        detail.findViewById(R.id.tv_fsdet_commit).performClick();
        Intent order = next(detail);
        assertEquals(SProOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(308.8, order.getDoubleExtra("servicePrice", 0), 0);
        assertEquals("58c0d1e2f3a4b5c6d7e91011_1,58c0d1e2f3a4b5c6d7e91012_2", order.getStringExtra("mProIdStr"));
    }

    @Test
    public void submittingNothingChosenOnlyShowsTheToastAlsoAfterAddingAndTakingBack() throws Exception {
        at(30.51, 114.40);
        FSDetailActivity detail = oilPackage(AppRun.main());
        detail.findViewById(R.id.tv_fsdet_commit).performClick();
        assertEquals("请选择您需要的商品", ShadowToast.getTextOfLatestToast());
        count(detail, 1, true);
        count(detail, 1, false);
        ShadowToast.reset();
        detail.findViewById(R.id.tv_fsdet_commit).performClick();
        assertEquals("请选择您需要的商品", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void theOrderIsPlacedOnTheServerAndItsAmountGoesToPayment() throws Exception {
        at(30.51, 114.40);
        FSDetailActivity detail = oilPackage(AppRun.login());
        count(detail, 0, true);
        detail.findViewById(R.id.tv_fsdet_commit).performClick();
        SProOrderActivity order = open(next(detail));
        assertEquals("产品：保真换油小保养", text(order, R.id.tv_sproder_name));
        assertEquals("应付：￥229.0", text(order, R.id.tv_sproder_price));

        order.findViewById(R.id.tv_sporder_commit).performClick();
        Intent payment = next(order);
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals("SP000001", payment.getStringExtra("orderId"));
        Activity pay = open(payment);
        assertEquals("￥229.0", text(pay, R.id.order_amount));
        assertEquals("\"保真换油小保养\" 服务线上支付金额", text(pay, R.id.order_name));
    }

    @Test
    public void loggedOutTheOrderAsksForTheLoginFirst() throws Exception {
        at(30.51, 114.40);
        FSDetailActivity detail = oilPackage(AppRun.main());
        count(detail, 2, true);
        detail.findViewById(R.id.tv_fsdet_commit).performClick();
        SProOrderActivity order = open(next(detail));
        Intent loginIntent = next(order);
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        assertTrue(order.isFinishing());

        LoginActivity login = open(loginIntent);
        ((EditText) login.findViewById(R.id.et_login_phone)).setText(AppRun.PHONE);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(AppRun.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        await(login::isFinishing);

        detail.findViewById(R.id.tv_fsdet_commit).performClick();
        SProOrderActivity again = open(next(detail));
        assertFalse(again.isFinishing());
        assertEquals("应付：￥75.0", text(again, R.id.tv_sproder_price));
    }

    @Test
    public void theAgreementPageFromRegistrationIsBuiltFromTheData() throws Exception {
        MainActivity main = AppRun.main();
        main.selectMyTab(null);
        Activity login = open(next(main));
        login.findViewById(R.id.tv_login_register).performClick();
        Activity register = open(next(login));
        register.findViewById(R.id.tv_register_agreement).performClick();
        String html = page(next(register));
        assertTrue(html, html.contains("<h1>用户服务协议</h1>") && html.contains("<li>注册即表示您同意"));
    }
}
