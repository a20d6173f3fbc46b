/*
 * Robolectric tests that walk the shop flows of the app: the wash shop list with paging, sorting,
 * search and service filter, the shop detail with dialing, map and navigation, buying a service
 * with coupons or a typed price, paying, the service order list, and road rescue. setUp grants
 * fine location and fixes the last GPS location, which the navigation test expects back as its
 * start; tearDown clears the payment outcome. Static helpers read rows straight from the list
 * adapters. Results appear only after loads answer, so checks poll with AppRun.await, and
 * AppRun.fail switches failure on and off per endpoint path.
 */
package com.fennorio.android;

import static com.fennorio.android.AppRun.FAILED;
import static com.fennorio.android.AppRun.await;
import static com.fennorio.android.AppRun.next;
import static com.fennorio.android.AppRun.open;
import static com.fennorio.android.AppRun.text;
import static com.fennorio.android.AppRun.told;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennorio.android.bean.Coupon;
import com.fennorio.android.ui.BigCodeShow;
import com.fennorio.android.ui.LoginActivity;
import com.fennorio.android.ui.MainActivity;
import com.fennorio.android.ui.MapActivity;
import com.fennorio.android.ui.NaviActivity;
import com.fennorio.android.ui.OrderSuccessActivity;
import com.fennorio.android.ui.PartnerDetailActivity;
import com.fennorio.android.ui.PaymentActivity;
import com.fennorio.android.ui.ServiceOrdersActivity;
import com.fennorio.android.ui.ServicePurchaseActivity;
import com.fennorio.android.ui.UseCouponActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShopsTest {

    @Before
    public void setUp() throws Exception {
        AppRun.server();
        Application app = RuntimeEnvironment.getApplication();
        // The permission lets the app read the location fix set just below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The navigation test later asserts this same latitude as startLat.
        fix.setLatitude(30.5928);
        fix.setLongitude(114.3055);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @After
    public void tearDown() throws Exception {
        AppRun.paid(false);
    }

    // Helpers, also used by CouponsTest.

    static ListView list(Activity screen, int id) {
        // Each screen wraps its ListView in a PullToRefreshListView; the helpers work on the inner
        // refreshable list, whose adapter positions include header views.
        return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
    }

    /** The row the list draws for its item i (headers not counted). */
    static View row(ListView list, int i) {
        // The header count shifts the position, e.g. with two headers item 0 sits at adapter
        // position 2; passing no view to reuse asks the adapter for a new row each time.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    /** For each item of the list, the text its row shows in the view id. */
    static List<String> column(ListView list, int id) {
        List<String> out = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // The adapter count includes headers, so they are subtracted: two headers and twelve
        // entries give ten rows. A null adapter yields an empty list, so await predicates can poll
        // before the list is filled.
        for (int i = 0; adapter != null && i < adapter.getCount() - list.getHeaderViewsCount(); i++) {
            out.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return out;
    }

    static void tapItem(ListView list, int i) {
        // performItemClick expects the adapter position with headers, while i counts shop items
        // only.
        int position = list.getHeaderViewsCount() + i;
        list.performItemClick(row(list, i), position, 0);
    }

    static void awaitColumn(final ListView list, final int id, final String... texts) throws Exception {
        // Matches the whole column in order, so a list with one row too many or too few keeps the
        // wait going.
        await(() -> column(list, id).equals(Arrays.asList(texts)));
    }

    /** Waits until the list's first rows show these texts in the view id. */
    static void awaitFirst(final ListView list, final int id, final String... texts) throws Exception {
        await(() -> {
            List<String> shown = column(list, id);
            // The size check comes first so subList cannot throw while fewer rows are loaded than
            // texts are asked for.
            return shown.size() >= texts.length && shown.subList(0, texts.length).equals(Arrays.asList(texts));
        });
    }

    /**
     * Switches to the My tab, runs the main looper, clicks the view with the given id (row is a
     * view id, not a position) and opens the activity that click started.
     */
    static Activity mine(MainActivity main, int row) throws Exception {
        main.selectMyTab(null);
        // Runs the work the tab switch posted to the main looper, so the row view exists before
        // the click.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(row).performClick();
        return open(next(main));
    }

    static String dialog() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Gives an empty string when no dialog has been shown, so predicates can compare it before
        // any dialog appears.
        return latest == null ? "" : shadowOf(latest).getMessage().toString();
    }

    /** Home's entry for the type, with its first page of shops in. */
    private Activity shops(MainActivity main, int entry) throws Exception {
        main.selectHomeTab(null);
        // Lets the tab switch finish on the main looper before the entry view is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(entry).performClick();
        Activity shops = open(next(main));
        // At least one title means the first page has answered; shops is effectively final, so the
        // lambda may read it.
        await(() -> !column(list(shops, R.id.list), R.id.title).isEmpty());
        return shops;
    }

    /** From Home's wash list, the detail of the shop in row i, loaded. */
    private Activity detail(MainActivity main, int i) throws Exception {
        Activity shops = shops(main, R.id.wash_entry);
        // i counts shops in the list's default order, so detail(main, 0) opens the first shop that
        // order shows.
        tapItem(list(shops, R.id.list), i);
        final Activity detail = open(next(shops));
        // The detail has loaded once the services container has children; tests then pick services
        // by child index.
        await(() -> ((ViewGroup) detail.findViewById(R.id.services)).getChildCount() > 0);
        return detail;
    }

    /**
     * The purchase screen of service i of the shop in row i, once its best coupon is looked up: the lookup's progress
     * dialog has closed (the coupon line shows "选择代金券" from the start).
     */
    private Activity purchase(MainActivity main, int shop, int service) throws Exception {
        Activity detail = detail(main, shop);
        ((ViewGroup) detail.findViewById(R.id.services)).getChildAt(service).findViewById(R.id.button).performClick();
        Activity purchase = open(next(detail));
        // Returning only after the lookup lets callers read the picked coupon and the amount
        // without waiting again.
        await(() -> !AppRun.waiting());
        return purchase;
    }

    /** Waits for the failure toast and the screen's progress dialog closed. */
    private static void awaitFailure() throws Exception {
        // Waiting on both conditions keeps the next step, often switching the failure off, from
        // running while the failed request's dialog is still up.
        await(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()) && !AppRun.waiting());
    }

    /**
     * The ten shops of the first page in distance order; two more shops arrive on the second page.
     */
    private static final String[] WASH_BY_DISTANCE = {"汉口车净坊", "江汉路洗车坊", "二七洗车服务站", "徐东洗车行", "楚河汉街洗车",
            "武昌快洁汽车服务", "后湖车之家", "街道口精洗", "青山养车站", "王家湾汽车美容"};

    // Shop lists.

    @Test
    public void washShopsComeTenToAPageWithDistanceAndPrice() throws Exception {
        Activity shops = shops(AppRun.main(), R.id.wash_entry);
        ListView list = list(shops, R.id.list);
        assertEquals("洗车商家", text(shops, R.id.actionbar_title));
        assertEquals(10, column(list, R.id.title).size());
        // The default order puts this shop first, while by distance it comes second, so the list
        // does not open sorted by distance.
        assertEquals("江汉路洗车坊", column(list, R.id.title).get(0));
        assertEquals("2.2km", column(list, R.id.distance).get(0));
        assertEquals("￥25", column(list, R.id.price).get(0));
        assertEquals("5分 | 820单", column(list, R.id.sale_info).get(0));

        // pull(view, true) loads the next page and pull(view, false) refreshes, as the sizes
        // awaited after each call show: ten plus two gives twelve, then back to ten.
        AppRun.pull(shops.findViewById(R.id.list), true);
        await(() -> column(list, R.id.title).size() == 12);
        assertEquals("二七洗车服务站", column(list, R.id.title).get(11));
        AppRun.pull(shops.findViewById(R.id.list), false);
        await(() -> column(list, R.id.title).size() == 10);
    }

    @Test
    public void theThreeSortsOrderByDistanceRatingAndSales() throws Exception {
        Activity shops = shops(AppRun.main(), R.id.wash_entry);
        ListView list = list(shops, R.id.list);
        shops.findViewById(R.id.by_distance).performClick();
        // Choosing a sort reloads the list from its first page, ten rows in distance order.
        awaitColumn(list, R.id.title, WASH_BY_DISTANCE);
        AppRun.pull(shops.findViewById(R.id.list), true);
        List<String> all = new ArrayList<>(Arrays.asList(WASH_BY_DISTANCE));
        all.addAll(Arrays.asList("光谷车美馆", "沌口汽车护理中心"));
        // Paging in distance order appends the two remaining shops after the ten.
        awaitColumn(list, R.id.title, all.toArray(new String[0]));
        shops.findViewById(R.id.by_recommend).performClick();
        // Only the leading rows are checked, since the length after re-sorting twelve loaded rows
        // is not asserted.
        awaitFirst(list, R.id.title, "江汉路洗车坊", "光谷车美馆", "王家湾汽车美容", "汉口车净坊");
        shops.findViewById(R.id.by_sale).performClick();
        awaitFirst(list, R.id.title, "汉口车净坊", "王家湾汽车美容", "徐东洗车行");
    }

    @Test
    public void searchFindsTheKeyInNameOrAddress() throws Exception {
        Activity shops = shops(AppRun.main(), R.id.wash_entry);
        ListView list = list(shops, R.id.list);
        // Adapter position 1 holds the search box rather than a shop row; the key is part of just
        // one shop's name.
        View box = list.getAdapter().getView(1, null, list);
        ((EditText) box.findViewById(R.id.search)).setText("汉街");
        box.findViewById(R.id.search_button).performClick();
        awaitColumn(list, R.id.title, "楚河汉街洗车");
    }

    @Test
    public void theServiceFilterNarrowsToShopsWithThatServiceAndPagesFromItsFirstPage() throws Exception {
        Activity shops = shops(AppRun.main(), R.id.wash_entry);
        ListView list = list(shops, R.id.list);
        // Service 1 narrows the list to two shops, and the price column shows that service's price
        // at each shop.
        filter(shops, 1);
        awaitColumn(list, R.id.price, "￥80-150", "￥98");
        assertEquals(Arrays.asList("江汉路洗车坊", "楚河汉街洗车"), column(list, R.id.title));

        AppRun.pull(shops.findViewById(R.id.list), true);
        // The filtered list has no second page, so pulling up only shows a toast.
        await(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
        filter(shops, 0);
        // Switching to service 0 restarts from page one with ten rows; the pull-up then adds two,
        // giving the twelve awaited below in this filter's own order.
        await(() -> column(list, R.id.title).size() == 10);
        AppRun.pull(shops.findViewById(R.id.list), true);
        awaitColumn(list, R.id.title, "江汉路洗车坊", "汉口车净坊", "武昌快洁汽车服务", "光谷车美馆", "沌口汽车护理中心", "楚河汉街洗车",
                "青山养车站", "徐东洗车行", "后湖车之家", "王家湾汽车美容", "街道口精洗", "二七洗车服务站");
    }

    /** Picks the filter's service: 0 普通洗车 or 1 内饰深度清洁, and hands the choice back to the shop list. */
    private static void filter(Activity shops, int service) throws Exception {
        shops.findViewById(R.id.categories).performClick();
        // The categories click starts the filter for a result; the test opens that intent itself
        // and later hands the filter's result intent back with receiveResult, because Robolectric
        // starts nothing and delivers no result on its own.
        ShadowActivity.IntentForResult asked = AppRun.forResult(shops);
        final Activity filter = open(asked.intent);
        final ViewGroup items = (ViewGroup) filter.findViewById(R.id.items);
        // Each child of items is one group whose child 0 is its title, so child 1 of group 0 is
        // its first wash service and child 1 of group 1 is the interior service.
        await(() -> AppRun.texts(items).equals(Arrays.asList("洗车", "    普通洗车", "    精致洗车", "内饰清洗", "    内饰深度清洁")));
        ((ViewGroup) items.getChildAt(service)).getChildAt(1).performClick();
        // Picking a service finishes the filter at once, before its result reaches the shop list.
        assertTrue(filter.isFinishing());
        shadowOf(shops).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
    }

    @Test
    public void theShopListOutlivesAFailedLoadShowsAnEmptyPageAndReusesItsPlaceholder() throws Exception {
        // The endpoint fails before the screen opens, so the very first load fails.
        AppRun.fail("/v1/partner/list", true);
        MainActivity main = AppRun.main();
        main.selectHomeTab(null);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.wash_entry).performClick();
        Activity shops = open(next(main));
        View pull = shops.findViewById(R.id.list);
        ListView list = list(shops, R.id.list);
        awaitFailure();
        // Counting toasts shows that the next pull-up fails again even though its toast repeats
        // the same text.
        int toasts = ShadowToast.shownToastCount();
        AppRun.pull(pull, true);
        await(() -> ShadowToast.shownToastCount() > toasts);
        AppRun.fail("/v1/partner/list", false);
        AppRun.pull(pull, true);
        // With the endpoint back, a pull-up after the failed first load brings two rows, the size
        // of the second page.
        await(() -> column(list, R.id.title).size() == 2);
        AppRun.pull(pull, false);
        list.layout(0, 0, 480, 800); // a layout before the answer, as a touch makes: the list knows its rows are gone
        // The refresh replaces those two rows with the first ten.
        await(() -> column(list, R.id.title).size() == 10);

        View box = list.getAdapter().getView(1, null, list);
        ((EditText) box.findViewById(R.id.search)).setText("无此店");
        box.findViewById(R.id.search_button).performClick();
        // A search that matches nothing shows one placeholder row, which is itself a TextView.
        await(() -> "暂无商家".equals(((TextView) row(list, 0)).getText().toString()));
        View empty = row(list, 0);
        ((EditText) box.findViewById(R.id.search)).setText("");
        box.findViewById(R.id.search_button).performClick();
        await(() -> column(list, R.id.title).size() == 10);
        // Handing the placeholder back as the view to reuse for a shop position must still give a
        // full shop row, so the adapter has to tell the placeholder apart from a row it can
        // rebind.
        View reused = list.getAdapter().getView(list.getHeaderViewsCount(), empty, list);
        assertEquals("江汉路洗车坊", ((TextView) reused.findViewById(R.id.title)).getText().toString());
    }

    // Shop detail, map and navigation.

    @Test
    public void shopDetailShowsItsActivitiesCouponsAndServicesAndDials() throws Exception {
        Activity detail = detail(AppRun.main(), 0);
        assertEquals("江汉路洗车坊", text(detail, R.id.name));
        // texts flattens the container in order: name, price, original price and button label for
        // each of the three services.
        assertEquals(Arrays.asList("普通洗车", "￥25", "原价: ￥40", "购买", "精致洗车", "￥60", "原价: ￥88", "购买",
                "内饰深度清洁", "￥80-150", "原价: ￥150", "购买"),
                AppRun.texts(detail.findViewById(R.id.services)));
        assertEquals(Arrays.asList("周末洗车节", "开始：2026-12-01", "结束：2027-01-31", "已有36人报名"),
                AppRun.texts(detail.findViewById(R.id.activities)));
        assertEquals(Arrays.asList("精致洗车券", "精致洗车抵30元", "洗车10元券", "普通洗车、精致洗车均可用", "洗车20元券", "普通洗车抵20元",
                "内饰清洁25元券", "内饰深度清洁抵25元"), AppRun.texts(detail.findViewById(R.id.coupons)));

        detail.findViewById(R.id.contact).performClick();
        // The contact button asks first; only the positive button starts ACTION_CALL on the tel:
        // Uri of the same number.
        assertEquals("是否拨打商家电话：027-85550101", dialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent call = next(detail);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:027-85550101", call.getDataString());
    }

    @Test
    public void theDetailOutlivesAFailedLoadAndWarnsOfACouponWorthMoreThanADecimalPrice() throws Exception {
        Coupon coupon = new Coupon();
        coupon.value = 200;
        coupon.rule_services = "57b0c1d2e3f4a5b6c7d81006";
        // Opens the detail as if it came from a coupon worth 200 whose rule names one service id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PartnerDetailActivity.class)
                .putExtra("id", "57b0c1d2e3f4a5b6c7d80014").putExtra("type", "养").putExtra("fromcoupon", true).putExtra("couponews", coupon);
        AppRun.fail("/v1/partner/detail", true);
        open(intent);
        awaitFailure();
        AppRun.fail("/v1/partner/detail", false);
        // A fresh screen loads after the failure is switched off; the failed one is left as it is.
        ViewGroup services = (ViewGroup) open(intent).findViewById(R.id.services);
        await(() -> services.getChildCount() > 0);
        services.getChildAt(0).findViewById(R.id.button).performClick();
        // The coupon's 200 exceeds the first service's price of 189.5, so the buy button asks to
        // confirm; both numbers print as doubles.
        assertEquals("您选择的券的面额:200.0大于该服务的价格189.5,该券不找零，您确定使用?", dialog());
    }

    @Test
    public void loggedOutTheServiceGoesThroughLoginWithItsExtras() throws Exception {
        Activity detail = detail(AppRun.main(), 0);
        ((ViewGroup) detail.findViewById(R.id.services)).getChildAt(0).findViewById(R.id.button).performClick();
        // Logged out, the buy button leads to login, and after signing in, login itself starts the
        // purchase with the shop and service kept.
        Intent toLogin = next(detail);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        Activity login = open(toLogin);
        AppRun.signIn(login);
        Intent buy = next(login);
        assertEquals(ServicePurchaseActivity.class.getName(), buy.getComponent().getClassName());
        final Activity purchase = open(buy);
        assertEquals("商家：江汉路洗车坊", text(purchase, R.id.partner_name));
        // Once the lookup answers, the best coupon for the first service is picked, the same one
        // the logged-in purchase test finds.
        await(() -> text(purchase, R.id.picked).equals("洗车20元券"));
    }

    @Test
    public void theMapDrawsTheDriveRouteAndNavigationSpeaksIt() throws Exception {
        Activity detail = detail(AppRun.main(), 0);
        detail.findViewById(R.id.map).performClick();
        Intent toMap = next(detail);
        // The shop's coordinates travel as the lat and lng extras and are compared within 1e-9.
        assertEquals(30.5805, toMap.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(114.287, toMap.getDoubleExtra("lng", 0), 1e-9);
        Activity map = open(toMap);
        shadowOf(Looper.getMainLooper()).idle();
        // No toast means the map found a location to draw the route from; the next test covers the
        // toast when none is known.
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        map.findViewById(R.id.limit_wrapper).performClick();
        Intent toNavi = next(map);
        assertEquals(NaviActivity.class.getName(), toNavi.getComponent().getClassName());
        assertEquals(30.5928, toNavi.getDoubleExtra("startLat", 0), 1e-9);
        assertEquals(30.5805, toNavi.getDoubleExtra("targetLat", 0), 1e-9);
        final Activity navi = open(toNavi);
        // Navigation runs from the fixed GPS fix to the shop, and its first text gives the route
        // as 2.2 km, the same distance the list shows for this shop.
        await(() -> text(navi, R.id.navi_text).equals("开始导航，全程2.2公里"));
    }

    @Test
    public void withoutALocationTheMapSaysSo() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Clearing the last known GPS fix leaves no location to read, so opening the map toasts.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Intent toMap = new Intent(AppRun.main(), MapActivity.class).putExtra("lat", 30.5805).putExtra("lng", 114.287);
        AppRun.open(toMap);
        assertEquals("对不起，不能定位到您当前得位置", ShadowToast.getTextOfLatestToast());
    }

    // Buying a service.

    @Test
    public void buyingAppliesTheBestCouponTakesAnotherPickAndOpensPayment() throws Exception {
        // The first service of the first shop costs 25, as the detail test shows, and the 20
        // coupon leaves 5.0 to pay.
        Activity purchase = purchase(AppRun.login(), 0, 0);
        assertEquals("洗车20元券", text(purchase, R.id.picked));
        assertEquals("￥5.0", text(purchase, R.id.amount));

        purchase.findViewById(R.id.choice_coupon).performClick();
        // The coupon pick is another result activity: the test opens it, selects row 1, commits,
        // and delivers the pick's result code and intent back by hand.
        ShadowActivity.IntentForResult asked = AppRun.forResult(purchase);
        Activity pick = open(asked.intent);
        ListView coupons = list(pick, R.id.prlv_ucoupon_list);
        awaitColumn(coupons, R.id.tv_ucouitem_name, "洗车20元券", "洗车10元券");
        row(coupons, 1).findViewById(R.id.rb_ucoupon_item).performClick();
        pick.findViewById(R.id.btn_ucoupon_commit).performClick();
        shadowOf(purchase).receiveResult(asked.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        assertEquals("洗车10元券", text(purchase, R.id.picked));
        // 25 minus the 10 coupon gives 15.0, which the payment intent then carries as the string
        // "15.0".
        assertEquals("￥15.0", text(purchase, R.id.amount));

        purchase.findViewById(R.id.purchase_button).performClick();
        Intent pay = next(purchase);
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("15.0", pay.getStringExtra("orderAmount"));
        assertEquals("SO000002", pay.getStringExtra("orderId"));
    }

    @Test
    public void aRangePriceTakesATypedPriceOnlyInsideItsBounds() throws Exception {
        // Service 2 has the range price 80-150, and the 25 coupon is picked for it.
        Activity purchase = purchase(AppRun.login(), 0, 2);
        assertEquals("内饰清洁25元券", text(purchase, R.id.picked));
        EditText price = (EditText) purchase.findViewById(R.id.inputPrice);
        price.setText("200");
        purchase.findViewById(R.id.purchase_button).performClick();
        // 200 lies above the upper bound of 150 and 50 below the lower bound of 80, and each is
        // refused with its own toast; 100 lies inside, and 100 minus 25 gives 75.0.
        assertEquals("输入的价格太高了", ShadowToast.getTextOfLatestToast());
        price.setText("50");
        purchase.findViewById(R.id.purchase_button).performClick();
        assertEquals("请输入合理价格", ShadowToast.getTextOfLatestToast());
        price.setText("100");
        purchase.findViewById(R.id.purchase_button).performClick();
        assertEquals("75.0", next(purchase).getStringExtra("orderAmount"));
    }

    @Test
    public void aRangeWithDecimalsOrAWordAfterItTakesATypedPrice() throws Exception {
        AppRun.login();
        // One range has decimal bounds and the other a word after its upper bound; 90 lies inside
        // both, so each purchase goes on to payment.
        for (String range : new String[] {"80.5-99.5", "80-150元"}) {
            Activity purchase = open(new Intent(RuntimeEnvironment.getApplication(), ServicePurchaseActivity.class)
                    .putExtra("price", range).putExtra("paymentable", false).putExtra("name", "内饰深度清洁").putExtra("partners", "江汉路洗车坊")
                    .putExtra("pid", "57b0c1d2e3f4a5b6c7d80001").putExtra("sid", "57b0c1d2e3f4a5b6c7d81003").putExtra("fid", "57b0c1d2e3f4a5b6c7d83013"));
            assertEquals("￥" + range, text(purchase, R.id.price));
            // Each purchase waits for its coupon lookup before the price is typed.
            await(() -> !AppRun.waiting());
            ((EditText) purchase.findViewById(R.id.inputPrice)).setText("90");
            purchase.findViewById(R.id.purchase_button).performClick();
            assertEquals(PaymentActivity.class.getName(), next(purchase).getComponent().getClassName());
        }
    }

    @Test
    public void nothingLeftToPayEndsInTheSuccessDialogAndAPaidOrder() throws Exception {
        MainActivity main = AppRun.login();
        // The second shop's coupon covers the whole price of its first service, leaving 0.0.
        Activity purchase = purchase(main, 1, 0);
        assertEquals("￥0.0", text(purchase, R.id.amount));
        purchase.findViewById(R.id.purchase_button).performClick();
        // With nothing to pay, no payment screen opens; the purchase ends in the success dialog.
        await(() -> dialog().equals("服务购买成功，请进入 “我的订单／服务订单” 查看验证码！"));

        Activity orders = mine(main, R.id.mine_service_orders);
        ListView list = list(orders, R.id.list);
        await(() -> column(list, R.id.name).size() == 2);
        assertEquals("汉口车净坊", column(list, R.id.partner).get(0));
        // The new order comes first and, being paid, shows an eight-digit code.
        assertTrue(column(list, R.id.code).get(0).matches("[0-9]{8}"));
    }

    @Test
    public void aServiceWithoutFittingCouponsIsBoughtAtItsPrice() throws Exception {
        // No coupon fits this service, so the coupon line keeps its first text and the full 20.0
        // is charged.
        Activity purchase = purchase(AppRun.login(), 8, 0);
        assertEquals("选择代金券", text(purchase, R.id.picked));
        assertEquals("商家：后湖车之家", text(purchase, R.id.partner_name));
        AppRun.fail("/v1/user/servicebuy", true);
        purchase.findViewById(R.id.purchase_button).performClick();
        // The failed purchase only toasts and leaves the screen usable, so the second click goes
        // through.
        told(FAILED);
        AppRun.fail("/v1/user/servicebuy", false);
        purchase.findViewById(R.id.purchase_button).performClick();
        assertEquals("20.0", next(purchase).getStringExtra("orderAmount"));
    }

    @Test
    public void theCouponPickOutlivesAFailedLoadAndTheBackKeyLeavesIt() throws Exception {
        AppRun.login();
        AppRun.fail("/v1/user/servicecoupons", true);
        Activity pick = open(new Intent(RuntimeEnvironment.getApplication(), UseCouponActivity.class));
        awaitFailure();
        AppRun.fail("/v1/user/servicecoupons", false);
        // A refresh pull loads the coupons after the failure is switched off.
        AppRun.pull(pick.findViewById(R.id.prlv_ucoupon_list), false);
        ListView coupons = list(pick, R.id.prlv_ucoupon_list);
        await(() -> !column(coupons, R.id.tv_ucouitem_name).isEmpty());
        row(coupons, 0).findViewById(R.id.rb_ucoupon_item).performClick();
        // The back key after a selection finishes the pick screen.
        pick.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(pick.isFinishing());
    }

    // Payment, success and service orders.

    @Test
    public void anUnpaidOrderStaysUnpaidUntilPaidFromTheOrderList() throws Exception {
        MainActivity main = AppRun.login();
        Activity purchase = purchase(main, 0, 0);
        purchase.findViewById(R.id.purchase_button).performClick();
        PaymentActivity payment = open(next(purchase));
        payment.findViewById(R.id.pay_button).performClick();
        // paid is still false, so payment is not completed and the order stays unpaid.
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        assertFalse(payment.isFinishing());

        Activity orders = mine(main, R.id.mine_service_orders);
        ListView list = list(orders, R.id.list);
        awaitColumn(list, R.id.desc, "待支付", "已支付，凭验证码到店消费");
        // An unpaid order comes first and hides its code until it is paid.
        assertEquals("支付后可见", column(list, R.id.code).get(0));
        // Rebinding the paid row's view to the unpaid order must reset the button text, its
        // enabled state and the grey desc color, so nothing set for a paid row carries over.
        View reused = list.getAdapter().getView(list.getHeaderViewsCount(), row(list, 1), list);
        assertEquals("去支付", shows(reused, R.id.payment_button));
        assertTrue(reused.findViewById(R.id.payment_button).isEnabled());
        assertEquals(0xFF666666, ((TextView) reused.findViewById(R.id.desc)).getCurrentTextColor());
        row(list, 0).findViewById(R.id.payment_button).performClick();
        Intent pay = next(orders);
        // The order list passes the amount as "5", not in the "5.0" form the purchase screen
        // sends.
        assertEquals("5", pay.getStringExtra("orderAmount"));

        // Opening the same payment intent again with paid(true) now reaches the success screen,
        // whose order button leads to the service orders.
        AppRun.paid(true);
        Activity payAgain = open(pay);
        payAgain.findViewById(R.id.pay_button).performClick();
        Intent success = next(payAgain);
        assertEquals(OrderSuccessActivity.class.getName(), success.getComponent().getClassName());
        Activity done = open(success);
        done.findViewById(R.id.gotoOrder).performClick();
        assertEquals(ServiceOrdersActivity.class.getName(), next(done).getComponent().getClassName());
    }

    @Test
    public void serviceOrdersShowTheCodeItsQrTheShopAndItsMap() throws Exception {
        AppRun.fail("/v1/user/serviceorders", true);
        Activity orders = mine(AppRun.login(), R.id.mine_service_orders);
        awaitFailure();
        AppRun.fail("/v1/user/serviceorders", false);
        AppRun.pull(orders.findViewById(R.id.list), false);
        ListView list = list(orders, R.id.list);
        // After the failed load, a refresh pull shows the single order's code.
        awaitColumn(list, R.id.code, "80326517");
        View row = row(list, 0);
        assertEquals(Arrays.asList("小保养", "已支付，凭验证码到店消费", "详情"), AppRun.texts(row.findViewById(R.id.header)));
        assertEquals("武昌快洁汽车服务", shows(row, R.id.partner));
        assertEquals("武昌区中南路12号", shows(row, R.id.address));
        // For a paid order the payment button shows the expiry date instead of a pay action.
        assertEquals("过期日期:2027-03-31", shows(row, R.id.payment_button));

        row.findViewById(R.id.verify_codeimg).performClick();
        Intent big = next(orders);
        assertEquals(BigCodeShow.class.getName(), big.getComponent().getClassName());
        assertEquals("80326517", big.getStringExtra("contentString"));
        // The code image opens the large code view with the code as its content; a non-null
        // drawable shows that an image was set.
        assertTrue(((android.widget.ImageView) open(big).findViewById(R.id.bigcodeimg)).getDrawable() != null);
        row.findViewById(R.id.address_wrapper).performClick();
        Intent map = next(orders);
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // Tapping the address opens the map at the shop's latitude.
        assertEquals(30.544, map.getDoubleExtra("lat", 0), 1e-9);
    }

    private static String shows(View row, int id) {
        // Reads the text of one view inside a single row, where column reads that view across
        // every row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // Road rescue.

    @Test
    public void rescueListsTheCitysRescueShopsNearestFirstAndDials() throws Exception {
        MainActivity main = AppRun.main();
        // Runs the main screen's startup work before the tab switch and the click.
        shadowOf(Looper.getMainLooper()).idle();
        main.selectToolTab(null);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tool_rescue).performClick();
        Activity rescue = open(next(main));
        ListView list = list(rescue, R.id.list);
        awaitColumn(list, R.id.name, "硚口车博士维修", "武昌快洁汽车服务", "青山养车站", "沌口汽车护理中心");
        // Rescue shops are listed nearest first, with distances given to one decimal in km.
        assertEquals(Arrays.asList("距您：4.4km", "距您：6.0km", "距您：9.6km", "距您：16.7km"), column(list, R.id.dist));

        row(list, 0).findViewById(R.id.rescue).performClick();
        assertEquals("确定拨打商家电话号码：027-85550113", dialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The same ask-then-dial pattern as the shop detail, with its own prompt and the shop's
        // number in the tel: Uri.
        assertEquals("tel:027-85550113", next(rescue).getDataString());
    }
}
