/*
 * Exercises the coupon screens end to end under Robolectric: the grab list and its time slots, the
 * by-hour grab screen, coupon detail and taking, the shops a coupon applies to, the user's own
 * coupons and buying a service with one. Every test starts the server in setUp, reaches screens
 * from MainActivity by clicking and following intents with next and open, and waits on list
 * columns or dialog text rather than asserting at once. AppRun.fail switches a request path to
 * failing and back, and tests switch it off again before a step that needs a good answer. List
 * helpers come from ShopsTest.
 */
package com.fennorio.android;

import static com.fennorio.android.AppRun.FAILED;
import static com.fennorio.android.AppRun.await;
import static com.fennorio.android.AppRun.next;
import static com.fennorio.android.AppRun.open;
import static com.fennorio.android.AppRun.refresh;
import static com.fennorio.android.AppRun.refreshing;
import static com.fennorio.android.AppRun.text;
import static com.fennorio.android.AppRun.told;
import static com.fennorio.android.AppRun.waiting;
import static com.fennorio.android.ShopsTest.awaitColumn;
import static com.fennorio.android.ShopsTest.column;
import static com.fennorio.android.ShopsTest.dialog;
import static com.fennorio.android.ShopsTest.list;
import static com.fennorio.android.ShopsTest.mine;
import static com.fennorio.android.ShopsTest.row;
import static com.fennorio.android.ShopsTest.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fennorio.android.ui.CouponListActivity;
import com.fennorio.android.ui.GrabCouponActivity;
import com.fennorio.android.ui.MainActivity;
import com.fennorio.android.ui.PartnersActivity;
import com.fennorio.android.ui.TakeCouponDetailActivity;
import com.fennorio.android.ui.TakeCouponListActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CouponsTest {

    /**
     * Titles of the slot open now, in row order; grab waits for exactly these before returning,
     * and the by-hour test finds its page by them.
     */
    private static final String[] NOW = {"洗车10元券", "小保养立减50", "到店打蜡20元券", "钣金喷漆100元券", "精洗15元券"};
    /**
     * The title column the grab list shows after switching to the later slot with the series view.
     */
    private static final String[] LATER = {"精致洗车券", "洗车20元券", "内饰清洁25元券"};
    static final String ZHENGZHOU = "4eb2cf1d03640bdb09167542";
    /**
     * The logged-in user's coupon names in the order the first page of my coupons shows them; a
     * pull for more adds a sixth row after them.
     */
    private static final String[] MINE = {"钣金喷漆100元券", "精致洗车券", "内饰清洁25元券", "洗车20元券", "洗车10元券"};

    @Before
    public void setUp() throws Exception {
        AppRun.server();
    }

    /** Home's grab entry, on the slot that is open now. */
    private Activity grab(MainActivity main) throws Exception {
        // Selecting the home tab and idling the main looper lets the home layout settle before the
        // grab entry is looked up and clicked.
        main.selectHomeTab(null);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.grab_coupon_entry).performClick();
        Activity grab = open(next(main));
        ListView coupons = list(grab, R.id.list);
        // The first wait only needs some titles; clicking the indicator then selects the slot open
        // now, and the second wait pins the column to exactly NOW, so callers can index rows by
        // position in NOW.
        await(() -> !column(coupons, R.id.title).isEmpty());
        grab.findViewById(R.id.indicator_wrapper).performClick();
        awaitColumn(coupons, R.id.title, NOW);
        return grab;
    }

    /** The coupon's detail, from row i of the grab list's slot now, loaded. */
    private Activity detail(MainActivity main, int i) throws Exception {
        Activity grab = grab(main);
        // Row i indexes the NOW order, so detail(main, 4) opens the fifth coupon and detail(main,
        // 1) the second, the sold-out one.
        row(list(grab, R.id.list), i).performClick();
        final Activity detail = open(next(grab));
        // The amount field is filled only from the loaded detail, so a non-empty amount marks the
        // load as done.
        await(() -> text(detail, R.id.amount).length() > 0);
        return detail;
    }

    private static int background(View view) {
        // Casts to ColorDrawable, so it works only for views whose background is a plain color;
        // any other drawable throws ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void grabListShowsSlotsCarouselAndTheSlotsCouponsWithTheirState() throws Exception {
        Activity grab = grab(AppRun.main());
        List<String> slots = AppRun.texts(grab.findViewById(R.id.series));
        // The series view yields its texts in order; positions 1 and 3 hold the two slot states,
        // matching the two pages of the pager.
        assertEquals(Arrays.asList("抢购中", "即将开始"), Arrays.asList(slots.get(1), slots.get(3)));
        assertEquals(2, ((ViewPager) grab.findViewById(R.id.pager)).getAdapter().getCount());

        ListView coupons = list(grab, R.id.list);
        assertEquals(Arrays.asList("马上抢", "已抢光", "马上抢", "马上抢", "马上抢"), column(coupons, R.id.status_button));
        // Row 1 at 100 percent is the one whose button reads sold out with the gray background,
        // while row 0 at 40 percent gets the highlight color.
        assertEquals(Arrays.asList("已抢40%", "已抢100%", "已抢10%", "已抢10%", "已抢30%"), column(coupons, R.id.status_detail));
        assertEquals(grab.getResources().getColor(R.color.highlight_text_color), background(row(coupons, 0).findViewById(R.id.status_button)));
        assertEquals(grab.getResources().getColor(R.color.gray), background(row(coupons, 1).findViewById(R.id.status_button)));

        // Row 4 is the fifth NOW coupon; its intent carries the title, id and image url to the
        // detail screen.
        row(coupons, 4).performClick();
        Intent detail = next(grab);
        assertEquals(TakeCouponDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("精洗15元券", detail.getStringExtra("title"));
        assertEquals("56a1f0c2e4b0a1b2c3d40316", detail.getStringExtra("id"));
        assertEquals("http://api.shop.example/img/coupon-wash15.png", detail.getStringExtra("url"));
    }

    @Test
    public void grabListPullsWithoutSlotsEmptiesOnASlotSwitchAndTellsAFailedLoad() throws Exception {
        MainActivity main = AppRun.main();
        // Failing the coupon path before the list opens makes every load on that screen fail; both
        // refresh directions are tried and neither may leave the list refreshing.
        AppRun.fail("/v1/shop/servicecoupon", true);
        View none = open(new Intent(main, TakeCouponListActivity.class)).findViewById(R.id.list);
        refresh(none, false);
        refresh(none, true);
        assertFalse(refreshing(none));
        AppRun.fail("/v1/shop/servicecoupon", false);

        Activity grab = grab(main);
        ListView coupons = list(grab, R.id.list);
        // Switching to the later slot empties the list at once, before that slot's answer arrives,
        // which the zero count checks right after the click.
        grab.findViewById(R.id.series).performClick();
        assertEquals(0, coupons.getCount() - coupons.getHeaderViewsCount());
        awaitColumn(coupons, R.id.title, LATER);
        // Failing again on a slot that has rows checks the failure message and that refreshing
        // stops.
        AppRun.fail("/v1/shop/servicecoupon", true);
        refresh(grab.findViewById(R.id.list), true);
        told(FAILED);
        assertFalse(refreshing(grab.findViewById(R.id.list)));
    }

    @Test
    public void aLaterSlotsCouponsAreNotStartedAndShowNoState() throws Exception {
        Activity grab = grab(AppRun.main());
        ListView coupons = list(grab, R.id.list);
        grab.findViewById(R.id.series).performClick();
        awaitColumn(coupons, R.id.title, LATER);
        // Coupons of a slot that has not started show the not-started label and an empty progress
        // text in every row.
        assertEquals(Arrays.asList("未开始", "未开始", "未开始"), column(coupons, R.id.status_button));
        assertEquals(Arrays.asList("", "", ""), column(coupons, R.id.status_detail));
    }

    @Test
    public void takingACouponGivesItOnceAndItsShopsListWhereItApplies() throws Exception {
        // Taking needs a logged-in user, so this test starts from AppRun.login rather than
        // AppRun.main.
        MainActivity main = AppRun.login();
        Activity detail = detail(main, 4);
        assertEquals(Arrays.asList("精洗15元券", "￥15", "有效期至：2027-03-31", "精致洗车抵15元"),
                Arrays.asList(text(detail, R.id.name), text(detail, R.id.amount), text(detail, R.id.expire), text(detail, R.id.desc)));
        detail.findViewById(R.id.take).performClick();
        // The first take succeeds and a second take of the same coupon is refused, each answer
        // waited for as dialog text.
        await(() -> dialog().equals("领取成功，可在“我的券”中查看"));
        detail.findViewById(R.id.take).performClick();
        await(() -> dialog().equals("您已领取过这张券"));

        detail.findViewById(R.id.partners).performClick();
        Activity shops = open(next(detail));
        assertEquals("本券适用商家", text(shops, R.id.actionbar_title));
        awaitColumn(list(shops, R.id.list), R.id.title, "光谷车美馆", "王家湾汽车美容");

        Activity mine = mine(main, R.id.mine_coupons);
        // The fifth name is now the coupon just taken rather than the fifth entry of MINE, so the
        // take shows up in the user's list.
        awaitColumn(list(mine, R.id.list), R.id.name, "钣金喷漆100元券", "精致洗车券", "内饰清洁25元券", "洗车20元券", "精洗15元券");
    }

    @Test
    public void takingIsRefusedWhenSoldOutOrNotStarted() throws Exception {
        MainActivity main = AppRun.login();
        Activity soldOut = detail(main, 1);
        soldOut.findViewById(R.id.take).performClick();
        // Row 1 is the sold-out coupon; taking it is answered with the sold-out dialog.
        await(() -> dialog().equals("已抢光"));

        Activity grab = grab(main);
        ListView coupons = list(grab, R.id.list);
        grab.findViewById(R.id.series).performClick();
        awaitColumn(coupons, R.id.title, LATER);
        // Row 1 of the later slot, which has not started; its take click answers with the
        // not-started dialog.
        row(coupons, 1).performClick();
        final Activity later = open(next(grab));
        await(() -> text(later, R.id.amount).length() > 0);
        later.findViewById(R.id.take).performClick();
        await(() -> dialog().equals("本场还未开始"));
    }

    @Test
    public void couponsByHourShowTheHoursAndEachHoursCouponsThatOpenTheirDetail() throws Exception {
        Activity grab = open(new Intent(AppRun.main(), GrabCouponActivity.class));
        // hour_2_status is waited for as a sign the hour bar is filled; the first hour is open,
        // the second upcoming, and hour_1 reads as a two-digit hour on the hour.
        await(() -> text(grab, R.id.hour_2_status).length() > 0);
        assertEquals(Arrays.asList("抢购中", "即将开始"), Arrays.asList(text(grab, R.id.hour_1_status), text(grab, R.id.hour_2_status)));
        assertTrue(text(grab, R.id.hour_1).matches("[0-9]{2}:00"));

        final ViewGroup pager = (ViewGroup) grab.findViewById(R.id.coupon_list_pager);
        // A one-element array lets the lambda store the page it finds; the pager may hold several
        // list pages, so each child is checked and the one whose titles equal NOW is kept.
        final ListView[] now = new ListView[1];
        await(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                ListView page = ((PullToRefreshListView) pager.getChildAt(i).findViewById(R.id.coupon_list)).getRefreshableView();
                if (column(page, R.id.title).equals(Arrays.asList(NOW))) {
                    now[0] = page;
                }
            }
            return now[0] != null;
        });
        row(now[0], 0).performClick();
        Intent toDetail = next(grab);
        // Row 0 of the now page is the first NOW coupon; its id reaches the detail, which then
        // shows its name.
        assertEquals("56a1f0c2e4b0a1b2c3d40311", toDetail.getStringExtra("id"));
        final Activity detail = open(toDetail);
        await(() -> text(detail, R.id.name).equals("洗车10元券"));
    }

    @Test
    public void couponsByHourClearTheHourLabelsPastTheLastHour() throws Exception {
        MainActivity main = AppRun.main();
        // With the ZHENGZHOU cid stored, the hour bar is filled up to hour_4; those labels are
        // read before the page switch to compare with afterwards.
        main.getSharedPreferences("com.fennorio.android", 0).edit().putString("cid", ZHENGZHOU).commit();
        Activity grab = open(new Intent(main, GrabCouponActivity.class));
        await(() -> text(grab, R.id.hour_4).length() > 0);
        String[] hours = {text(grab, R.id.hour_2), text(grab, R.id.hour_3), text(grab, R.id.hour_4)};
        ((ViewPager) grab.findViewById(R.id.coupon_list_pager)).setCurrentItem(3, false);
        // Moving to page 3 shifts each label one place left, hour_2 into hour_1 and so on, and
        // leaves hour_4, hour_5 and hour_4_status empty because there is no hour past the last.
        assertEquals(Arrays.asList(hours[0], hours[1], hours[2], "", ""), Arrays.asList(text(grab, R.id.hour_1),
                text(grab, R.id.hour_2), text(grab, R.id.hour_3), text(grab, R.id.hour_4), text(grab, R.id.hour_5)));
        assertEquals("", text(grab, R.id.hour_4_status));
    }

    @Test
    public void myCouponsTellAFailedLoadAndListACouponForNoServiceInParticular() throws Exception {
        MainActivity main = AppRun.login();
        AppRun.fail("/v1/user/servicecoupons", true);
        Activity mine = mine(main, R.id.mine_coupons);
        // The failed first load must both tell the user and close the waiting dialog.
        told(FAILED);
        assertFalse(waiting());
        AppRun.fail("/v1/user/servicecoupons", false);
        View view = mine.findViewById(R.id.list);
        ListView coupons = list(mine, R.id.list);
        // pull with false reloads the first page, bringing back the five MINE names; pull with
        // true later loads the next page, making six rows.
        AppRun.pull(view, false);
        awaitColumn(coupons, R.id.name, MINE);
        AppRun.fail("/v1/user/servicecoupons", true);
        // A failing refresh after rows are shown tells the user and stops refreshing.
        refresh(view, true);
        told(FAILED);
        assertFalse(refreshing(view));
        AppRun.fail("/v1/user/servicecoupons", false);
        AppRun.pull(view, true);
        await(() -> column(coupons, R.id.name).size() == 6);

        // After changing the stored cid, a reopened my coupons list shows the single coupon given
        // for that cid.
        main.getSharedPreferences("com.fennorio.android", 0).edit().putString("cid", ZHENGZHOU).commit();
        awaitColumn(list(mine(main, R.id.mine_coupons), R.id.list), R.id.name, "到店通用10元券");
    }

    @Test
    public void myCouponsShowNameShopsServicesExpiryAndValuePaged() throws Exception {
        Activity mine = mine(AppRun.login(), R.id.mine_coupons);
        ListView coupons = list(mine, R.id.list);
        awaitColumn(coupons, R.id.name, MINE);
        View first = row(coupons, 0);
        // A row's texts come in this order: value with one decimal, name, service, shop names
        // joined with the enumeration comma, and expiry date.
        assertEquals(Arrays.asList("￥100.0", "钣金喷漆100元券", "钣金喷漆", "沌口汽车护理中心、硚口车博士维修", "2027-06-30"),
                AppRun.texts(first));

        AppRun.pull(mine.findViewById(R.id.list), true);
        await(() -> column(coupons, R.id.name).size() == 6);
        assertEquals("小保养立减50", column(coupons, R.id.name).get(5));
    }

    @Test
    public void aServiceBoughtWithMyCouponUsesItUp() throws Exception {
        Activity mine = mine(AppRun.login(), R.id.mine_coupons);
        ListView coupons = list(mine, R.id.list);
        awaitColumn(coupons, R.id.name, MINE);
        // Row 3 of MINE is the 20 yuan wash coupon; clicking it opens the shops where it applies,
        // not a detail screen.
        row(coupons, 3).performClick();
        Intent toShops = next(mine);
        assertEquals(PartnersActivity.class.getName(), toShops.getComponent().getClassName());
        Activity shops = open(toShops);
        ListView list = list(shops, R.id.list);
        awaitColumn(list, R.id.title, "江汉路洗车坊", "汉口车净坊", "武昌快洁汽车服务");

        // Opens the second shop, whose services block is filled once its detail loads.
        tapItem(list, 1);
        final Activity detail = open(next(shops));
        await(() -> ((ViewGroup) detail.findViewById(R.id.services)).getChildCount() > 0);
        assertEquals(Arrays.asList("普通洗车", "￥20", "原价: ￥35", "购买"), AppRun.texts(detail.findViewById(R.id.services)));
        detail.findViewById(R.id.button).performClick();
        Activity purchase = open(next(detail));
        assertEquals("洗车20元券", text(purchase, R.id.picked));
        // The picked coupon covers the whole price: the ￥20 service minus the 20 yuan coupon
        // leaves ￥0.0 to pay.
        assertEquals("￥0.0", text(purchase, R.id.amount));
        purchase.findViewById(R.id.purchase_button).performClick();
        await(() -> dialog().equals("服务购买成功，请进入 “我的订单／服务订单” 查看验证码！"));
        // Buying again with the same coupon is refused with a toast, since the first purchase used
        // it up.
        purchase.findViewById(R.id.purchase_button).performClick();
        await(() -> "该券不能用于此服务".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void couponTabsListOnlineAndOfflineCoupons() throws Exception {
        MainActivity main = AppRun.login();
        final Activity tabs = open(new Intent(main, CouponListActivity.class));
        // Clicking the offline label and idling lets both tab fragments exist; each page is told
        // apart by its type argument, 1 being online and any other value offline.
        tabs.findViewById(R.id.offline_coupon_label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView online = null;
        ListView offline = null;
        for (Fragment fragment : ((android.support.v4.app.FragmentActivity) tabs).getSupportFragmentManager().getFragments()) {
            ListView page = ((PullToRefreshListView) fragment.getView().findViewById(R.id.list)).getRefreshableView();
            if (fragment.getArguments().getInt("type") == 1) {
                online = page;
            } else {
                offline = page;
            }
        }
        awaitColumn(online, R.id.name, MINE);
        awaitColumn(offline, R.id.name, "到店打蜡20元券");
        // The offline label click leaves the pager on page 1.
        assertEquals(1, ((ViewPager) tabs.findViewById(R.id.pager)).getCurrentItem());
    }
}
