/*
 * Tests the points store, exchanging goods for points, and the score and balance logs under
 * Robolectric against AppRun's server. It also holds static helpers that drive screens the way a
 * user would. A screen is entered by tapping something and then opening the intent that the tapped
 * screen started. Lists are read by asking their adapter to draw each row and collecting the row's
 * texts. Asynchronous results are waited for with await rather than asserted once. Server failures
 * are switched on and off per path with AppRun.fail, and each test switches them back off so later
 * requests succeed.
 */
package com.fennorio.android;

import static com.fennorio.android.AppRun.FAILED;
import static com.fennorio.android.AppRun.await;
import static com.fennorio.android.AppRun.next;
import static com.fennorio.android.AppRun.open;
import static com.fennorio.android.AppRun.text;
import static com.fennorio.android.AppRun.texts;
import static com.fennorio.android.AppRun.told;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.fennorio.android.ui.CouponExchangeActivity;
import com.fennorio.android.ui.LoginActivity;
import com.fennorio.android.ui.MainActivity;
import com.fennorio.android.ui.ProductOrdersActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** The points store, exchanging points, and the score and balance logs. Its helpers serve GoodsTest too. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Before
    public void fresh() throws Exception {
        // Runs before every test, so each test starts against AppRun's server.
        AppRun.server();
    }

    @Test
    public void theStoreShowsTheCitysGoodsFifteenAPageTheScoreAndItsLinks() throws Exception {
        AppRun.login();
        Activity store = store();
        PullToRefreshGridView grid = store.findViewById(R.id.product_list);
        // Row 0 can be read at once because store() has already waited for the first 15 rows.
        assertEquals(asList("洗车券", "500积分"), rows(grid.getRefreshableView()).get(0));
        // Pulling at the end loads the next page. 15 + 2 = 17 rows means the second page holds two
        // goods, and the last of them is row 16.
        AppRun.pull(grid, true);
        await(() -> rows(grid.getRefreshableView()).size() == 17);
        assertEquals(asList("行车记录仪", "5000积分"), rows(grid.getRefreshableView()).get(16));
        // The score arrives apart from the goods, so it is awaited on its own.
        await(() -> text(store, R.id.score_value).equals("1280"));

        store.findViewById(R.id.my_order).performClick();
        // next(store) is read after each click, so each assertion sees the screen that this click
        // started.
        assertEquals(ProductOrdersActivity.class.getName(), next(store).getComponent().getClassName());
        store.findViewById(R.id.coupon_label).performClick();
        Activity score = open(next(store));
        await(() -> text(score, R.id.score).equals("1280"));
    }

    @Test
    public void anExchangeTakesTheGoodsPointsFromTheScoreAndLogsIt() throws Exception {
        AppRun.login();
        // Carousel page 2 is a points goods, so its detail screen shows a points price.
        Activity detail = carousel(AppRun.main(), 2);
        await(() -> text(detail, R.id.coupon).equals("500积分"));
        assertEquals("洗车券", text(detail, R.id.name));
        detail.findViewById(R.id.exchange).performClick();
        Activity exchange = open(next(detail));
        assertEquals("消耗积分：500", text(exchange, R.id.coupon));
        exchange.findViewById(R.id.hammer).performClick();
        await(() -> alert().equals("兑换成功，消耗500积分"));

        // The exchange cost 500 of the 1280 points, which leaves 780.
        Activity score = mine(R.id.mine_score_row);
        assertEquals("780", text(score, R.id.score));
        // containsAll is used rather than equals because the row also carries a time.
        await(() -> rows(score.findViewById(android.R.id.list)).get(0).containsAll(asList("兑换洗车券", "-500")));
    }

    @Test
    public void tooFewPointsGetTheServersRefusal() throws Exception {
        AppRun.login();
        PullToRefreshGridView grid = store().findViewById(R.id.product_list);
        AppRun.pull(grid, true);
        await(() -> rows(grid.getRefreshableView()).size() == 17);
        // Row 16 is the last of 17, the 5000-point goods, which a score of 1280 cannot pay for.
        Activity detail = tap(grid.getRefreshableView(), 16);
        await(() -> text(detail, R.id.coupon).equals("5000积分"));
        detail.findViewById(R.id.exchange).performClick();
        open(next(detail)).findViewById(R.id.hammer).performClick();
        await(() -> alert().equals("积分不足，兑换需要5000积分，您有1280积分"));
    }

    @Test
    public void loggedOutTheExchangeLogsInFirstThenOpensWithTheGoods() throws Exception {
        // No login here: the exchange must route through the login screen.
        Activity store = store();
        // While logged out, the order and coupon hint is GONE.
        assertEquals(View.GONE, store.findViewById(R.id.order_and_coupon_hint).getVisibility());
        Activity detail = tap(((PullToRefreshGridView) store.findViewById(R.id.product_list)).getRefreshableView(), 0);
        await(() -> text(detail, R.id.name).equals("洗车券"));
        detail.findViewById(R.id.exchange).performClick();
        Intent toLogin = next(detail);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        Activity login = open(toLogin);
        AppRun.signIn(login);
        // After signing in, the login screen starts the exchange screen itself for the same goods,
        // not the detail screen again.
        Intent toExchange = next(login);
        assertEquals(CouponExchangeActivity.class.getName(), toExchange.getComponent().getClassName());
        Activity exchange = open(toExchange);
        assertEquals("洗车券", text(exchange, R.id.name));
        exchange.findViewById(R.id.hammer).performClick();
        await(() -> alert().equals("兑换成功，消耗500积分"));
    }

    @Test
    public void theScoreLogPagesNewestFirstAndLinksTheRules() throws Exception {
        AppRun.login();
        Activity score = mine(R.id.mine_score_row);
        PullToRefreshListView logs = score.findViewById(R.id.logs);
        // The first page has 10 entries, newest at row 0.
        await(() -> rows(logs.getRefreshableView()).size() == 10);
        assertEquals(asList("洗车消费", "2026-06-21 10:00:00", "+150"), rows(logs.getRefreshableView()).get(0));
        // Pulling at the end appends the one older entry (10 + 1 = 11). Pulling at the start then
        // reloads from the first page and leaves 10.
        AppRun.pull(logs, true);
        await(() -> rows(logs.getRefreshableView()).size() == 11);
        AppRun.pull(logs, false);
        await(() -> rows(logs.getRefreshableView()).size() == 10);

        score.findViewById(R.id.rule_detail).performClick();
        Activity rules = open(next(score));
        // The shadow WebView records the URL, so the page is fetched with get() and its HTML is
        // checked directly.
        String url = shadowOf((WebView) rules.findViewById(R.id.detail)).getLastLoadedUrl();
        assertEquals(true, get(url).contains("<h1>积分规则</h1>"));
    }

    @Test
    public void theBalanceLogShowsOnlyBalanceEntriesUnderTheBalance() throws Exception {
        AppRun.login();
        Activity balance = mine(R.id.mine_balance_row);
        ListView logs = balance.findViewById(android.R.id.list);
        // Two rows: only the balance entries of the shared log appear here, shown with two
        // decimals and a minus sign for spending.
        await(() -> rows(logs).size() == 2);
        assertEquals("35.50", text(balance, R.id.balance));
        assertEquals(asList("洗车消费", "2026-04-10 15:20:00", "-14.50"), rows(logs).get(0));
    }

    @Test
    public void aFailedPageEndsThePullTellsAndIsTheNextPulled() throws Exception {
        AppRun.login();
        PullToRefreshGridView grid = store().findViewById(R.id.product_list);
        pullFailing(grid, true, "/v1/goods/getgoodslist");
        // A second drag with the failure off must reach 17 rows, so the failed page is fetched
        // again rather than skipped.
        drag(grid, true);
        await(() -> rows(grid.getRefreshableView()).size() == 17);

        Activity score = mine(R.id.mine_score_row);
        PullToRefreshListView logs = score.findViewById(R.id.logs);
        await(() -> rows(logs.getRefreshableView()).size() == 10);
        pullFailing(logs, true, "/v1/user/translog");
        // Same check for the score log: the page that failed comes in on the next pull, giving 10
        // + 1 = 11.
        drag(logs, true);
        await(() -> rows(logs.getRefreshableView()).size() == 11);

        PullToRefreshListView balance = mine(R.id.mine_balance_row).findViewById(R.id.logs);
        await(() -> rows(balance.getRefreshableView()).size() == 2);
        // The balance log is pulled at its start, and only the notice and the end of the refresh
        // are checked.
        pullFailing(balance, false, "/v1/user/translog");
    }

    @Test
    public void aFailedExchangeTellsAndOneAnsweredAfterTheScreenLeftShowsNoDialog() throws Exception {
        AppRun.login();
        Activity detail = carousel(AppRun.main(), 2);
        await(() -> text(detail, R.id.coupon).equals("500积分"));
        detail.findViewById(R.id.exchange).performClick();
        Activity exchange = open(next(detail));
        AppRun.fail("/v1/goods/exchange", true);
        exchange.findViewById(R.id.hammer).performClick();
        told(FAILED);
        // Failure is switched off, so this second tap gets a success, but the screen finishes
        // before the success is shown.
        AppRun.fail("/v1/goods/exchange", false);
        exchange.findViewById(R.id.hammer).performClick();
        // Read right after the tap, the latest dialog is the progress shown while the request
        // runs.
        Dialog progress = ShadowDialog.getLatestDialog();
        exchange.finish();
        // Waiting for the progress to close lets the late response arrive after finish().
        await(() -> !progress.isShowing());
        // ProgressDialog is an AlertDialog, so alert() sees the closed progress as "". A result
        // dialog shown after finish would make this fail.
        assertEquals("", alert());
    }

    // Helpers, also for GoodsTest.

    /** Pulls while the server fails the path: the user is told, and the pull ends (its label goes). */
    static void pullFailing(PullToRefreshBase<? extends AbsListView> view, boolean up, String path) throws Exception {
        // Failure is on only for this one drag. It is switched off at the end so the caller's next
        // pull reaches the real data.
        AppRun.fail(path, true);
        drag(view, up);
        told(FAILED);
        // The refresh must have ended even though no page came back.
        assertFalse(AppRun.refreshing(view));
        AppRun.fail(path, false);
    }

    /** A finger's pull at the end of the list (up) or at its start (down); a pull still loading takes none. */
    static void drag(PullToRefreshBase<? extends AbsListView> view, boolean up) {
        // Scrolls in 1000-pixel steps, at most 20, until the list can't scroll that way (1 means
        // toward the end, -1 toward the start). The main looper is idled after each step so newly
        // visible rows are laid out.
        for (int i = 0; i < 20 && view.getRefreshableView().canScrollVertically(up ? 1 : -1); i++) {
            view.getRefreshableView().scrollListBy(up ? 1000 : -1000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The gesture is a down at y=500 and an up 100 ms later, at y=0 for a pull at the end or
        // at y=1000 for a pull at the start. No move events are sent between them.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, up ? 0 : 1000, 0));
    }

    /** The points store, opened from the home screen, with its first page shown. */
    static Activity store() throws Exception {
        MainActivity main = AppRun.main();
        // The store is entered from the home screen's entry point, and its grid is awaited until
        // the first page of 15 has come.
        main.findViewById(R.id.coupon_store_entry_point).performClick();
        Activity store = open(next(main));
        GridView grid = ((PullToRefreshGridView) store.findViewById(R.id.product_list)).getRefreshableView();
        await(() -> rows(grid).size() == 15);
        return store;
    }

    /** The screen that a row of the Mine tab opens, once the wallet has come (the user is logged in). */
    static Activity mine(int row) throws Exception {
        MainActivity main = AppRun.main();
        // selectMyTab(null) switches to the Mine tab. Idling the main looper lets its views attach
        // before they are looked up.
        main.selectMyTab(null);
        shadowOf(Looper.getMainLooper()).idle();
        // An empty mine_score means the wallet hasn't loaded yet.
        await(() -> text(main, R.id.mine_score).length() > 0);
        main.findViewById(row).performClick();
        return open(next(main));
    }

    /** Taps the page of the home carousel at that position (home.json: 1 goods, 2 points goods). */
    static Activity carousel(Activity main, int position) throws Exception {
        ViewPager pager = main.findViewById(R.id.view_pager);
        // The adapter is set only after the home data arrives.
        await(() -> pager.getAdapter() != null);
        // Passing false skips the scroll animation, so the page is current at once.
        pager.setCurrentItem(position, false);
        // ViewPager keeps each page's adapter position in the private position field of its
        // LayoutParams. A child's index need not equal that position, so the page is found by
        // reading the field.
        Field at = ViewPager.LayoutParams.class.getDeclaredField("position");
        at.setAccessible(true);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (at.getInt(pager.getChildAt(i).getLayoutParams()) == position) {
                pager.getChildAt(i).performClick();
                return open(next(main));
            }
        }
        throw new AssertionError("no page " + position);
    }

    /** Taps a row of a list or grid and opens the screen it starts. */
    static Activity tap(AdapterView<?> list, int position) throws Exception {
        // The clicked view comes from row(), which skips the list's headers, while the position is
        // passed as the caller gave it.
        list.performItemClick(row(list, position), position, 0);
        // The list's context is the screen hosting it, and that screen is the one that starts the
        // next one.
        return open(next((Activity) list.getContext()));
    }

    /** A row of a list or grid as its adapter draws it (the list's own headers left out). */
    static View row(AdapterView<?> list, int position) {
        Adapter adapter = list.getAdapter();
        int headers = 0;
        // With headers, rows start after them. With one header, position 0 is drawn as adapter
        // index 1.
        if (adapter instanceof HeaderViewListAdapter) {
            headers = ((HeaderViewListAdapter) adapter).getHeadersCount();
        }
        return adapter.getView(headers + position, null, list);
    }

    /** The texts of every row of a list or grid. */
    static List<List<String>> rows(AdapterView<?> list) {
        Adapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            // Unwrapping leaves out both headers and footers. A list without an adapter yields an
            // empty result.
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    /** The message of the dialog shown last, or "". */
    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that exists but has been dismissed also counts as "".
        return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Waits for the dialog with that message and presses one of its buttons. */
    static void answer(String message, int button) throws Exception {
        await(() -> alert().equals(message));
        // The button is one of the DialogInterface BUTTON_ constants. Idling lets the click's
        // effects run before the caller goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the server answers to a GET that the app makes. */
    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter makes the whole stream a single token. An empty answer would make
            // next() throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
