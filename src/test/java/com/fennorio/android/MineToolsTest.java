/*
 * Covers the Mine rows and the screens they lead to: picking a car by brand and series, the
 * messages list with pull to refresh and long-press delete, and the two-page review screen, along
 * with loads that fail. The helpers poll list adapters until a given row count appears, click rows
 * by data position with the header count added, and fake drags and letter-bar touches with
 * hand-built MotionEvents. Results between screens are passed by hand. The test reads the child's
 * result code and intent from its shadow and feeds them to the parent's receiveResult, innermost
 * screen first, so each parent sees the result of the screen above it before passing its own on.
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

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fennorio.android.ui.BrandSeriesActivity;
import com.fennorio.android.ui.CarBrandsActivity;
import com.fennorio.android.ui.CommentActivity;
import com.fennorio.android.ui.CommentListActivity;
import com.fennorio.android.ui.MainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MineToolsTest {

    @Before
    public void setUp() throws Exception {
        // AppRun.server() runs before each test; every screen below loads its data over the
        // network.
        AppRun.server();
    }

    private static MainActivity mine() throws Exception {
        MainActivity main = AppRun.login();
        // Idling after login lets the Mine data that login posts settle before the test taps rows.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The texts of each row of the list, joined by "|", once it has this many rows and the first begins so. */
    private static List<String> rows(final ListView list, final int count, final String first) throws Exception {
        // The result list is filled inside the polled callable and cleared on each poll, so the
        // caller gets the rows from the poll that passed.
        final List<String> rows = new ArrayList<String>();
        await(new Callable<Boolean>() {
            public Boolean call() {
                rows.clear();
                // Counting starts after the header views, so headers never appear in the result.
                // getView(i, null, list) builds a new row from the adapter each time, so rows
                // scrolled out of sight are counted too.
                for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getCount(); i++) {
                    rows.add(String.join("|", AppRun.texts(list.getAdapter().getView(i, null, list))));
                }
                // A count of 0 means the list must be empty, and first is then ignored. Otherwise
                // the first row must start with first, and "" accepts any first row.
                return rows.size() == count && (count == 0 || rows.get(0).startsWith(first));
            }
        });
        return rows;
    }

    private static void tap(ListView list, int row) {
        // row is a data position. performItemClick and getView take positions that include the
        // headers, so the header count is added.
        int i = row + list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
    }

    /** The list scrolled to its start (dy > 0) or end, then a finger moved by dy over it. */
    private static void drag(PullToRefreshListView view, float dy) {
        ListView list = view.getRefreshableView();
        // Before the drag, the list is scrolled far toward its start for a downward drag (dy > 0)
        // or toward its end for an upward one. In the tests, a drag of -400 at the end loads the
        // next page and +400 at the start reloads the first page.
        list.scrollListBy(dy > 0 ? -100000 : 100000);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // The finger goes down at mid-height and lifts dy pixels away 100 ms later. No MOVE events
        // come in between.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y + dy, 0));
    }

    private static void touchLetter(View bar, int index) {
        long t = SystemClock.uptimeMillis();
        // The bar is split into height/29 equal bands, and the touch lands in the middle of band
        // index. For a 580 px bar and index 7, that is 7.5 * 580 / 29 = 150 px from the top.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, (index + 0.5f) * bar.getHeight() / 29, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, (index + 0.5f) * bar.getHeight() / 29, 0));
    }

    @Test
    public void aCarPickedByBrandAndSeriesShowsOnMine() throws Exception {
        MainActivity main = mine();
        main.findViewById(R.id.mine_car).performClick();
        ShadowActivity.IntentForResult toBrands = AppRun.forResult(main);
        Activity brands = open(toBrands.intent);
        ListView list = (ListView) brands.findViewById(R.id.list);
        // The 15 rows include the letter headers A, B, D, F and X as well as the brands under
        // them.
        List<String> rows = rows(list, 15, "A");
        assertEquals("A|奥迪|阿尔法·罗密欧|B|宝马|本田|别克|D|大众|F|丰田|福特|X|现代|雪佛兰", String.join("|", rows));
        touchLetter(brands.findViewById(R.id.qfs_carbra_showbar), 7);
        // Position 9 in the joined rows is the F header: A, 奥迪, 阿尔法·罗密欧, B, 宝马, 本田, 别克, D, 大众 take
        // positions 0 to 8. The touch both selects that header and shows its letter in
        // tv_carbra_show.
        assertEquals(9, list.getSelectedItemPosition());
        assertEquals("F", text(brands, R.id.tv_carbra_show));

        // Data position 4 is 宝马, so the series screen opens for that brand.
        tap(list, 4);
        ShadowActivity.IntentForResult toSeries = AppRun.forResult(brands);
        Activity series = open(toSeries.intent);
        ListView seriesList = (ListView) series.findViewById(R.id.list);
        // Any first row is accepted; the exact text of the first series row is then checked on its
        // own.
        assertEquals("3系|中型车", rows(seriesList, 2, "").get(0));
        tap(seriesList, 1);
        // The series screen's result goes to the brands screen first. The brands screen must then
        // finish itself and hand its own result to main, where brand and series show together as
        // "宝马 X1".
        shadowOf(brands).receiveResult(toSeries.intent, shadowOf(series).getResultCode(), shadowOf(series).getResultIntent());
        assertTrue(brands.isFinishing());
        shadowOf(main).receiveResult(toBrands.intent, shadowOf(brands).getResultCode(), shadowOf(brands).getResultIntent());
        assertEquals("宝马 X1", text(main, R.id.mine_car_name));
    }

    @Test
    public void aLetterWithoutBrandsKeepsThePlaceAndACancelledSeriesPickKeepsTheList() throws Exception {
        MainActivity main = mine();
        main.findViewById(R.id.mine_car).performClick();
        Activity brands = open(AppRun.forResult(main).intent);
        ListView list = (ListView) brands.findViewById(R.id.list);
        rows(list, 15, "A");
        View bar = brands.findViewById(R.id.qfs_carbra_showbar);
        touchLetter(bar, 7);
        touchLetter(bar, 4);
        // Band 4 has no brands, so the selection stays on position 9 from the band 7 touch. Band 0
        // then moves it back to position 0.
        assertEquals(9, list.getSelectedItemPosition());
        touchLetter(bar, 0);
        assertEquals(0, list.getSelectedItemPosition());
        tap(list, 1);
        ShadowActivity.IntentForResult toSeries = AppRun.forResult(brands);
        // A cancelled result with no data must leave the brands screen open, so the user can pick
        // again.
        shadowOf(brands).receiveResult(toSeries.intent, Activity.RESULT_CANCELED, null);
        assertFalse(brands.isFinishing());
    }

    @Test
    public void messagesArePulledInAndALongPressDeletesOne() throws Exception {
        MainActivity main = mine();
        main.findViewById(R.id.mine_news).performClick();
        Activity news = open(next(main));
        // The hint toast is shown as soon as the messages screen opens.
        assertEquals("可长按删除消息哦！", ShadowToast.getTextOfLatestToast());
        PullToRefreshListView pull = (PullToRefreshListView) news.findViewById(R.id.list);
        ListView list = pull.getRefreshableView();
        assertEquals("消息|滴滴吧，滴滴吧，滴滴吧，滴滴吧，滴滴吧", rows(list, 4, "").get(0));
        // Pulling up at the end loads a second page, 4 rows to 8. Pulling down at the start
        // reloads, back to the first page's 4.
        drag(pull, -400);
        rows(list, 8, "");
        drag(pull, 400);
        rows(list, 4, "");
        // getChildAt counts the visible children from the top, so this is the third view on
        // screen. The test only checks that confirming the delete dialog leaves one message fewer.
        list.getChildAt(2).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_sure).performClick();
        rows(list, 3, "");
    }

    /** The list of the review screen's page (0 to review, 1 reviewed). */
    private static ListView page(FragmentActivity screen, int page) {
        // "android:switcher:" + pager id + ":" + position is the tag FragmentPagerAdapter gives
        // the fragment at that position. Page 0 holds services still to review and page 1 those
        // already reviewed.
        View view = screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
        return ((PullToRefreshListView) view.findViewById(R.id.list)).getRefreshableView();
    }

    /** What the server answers the app's call for the user's reviews (t=2). */
    private static String reviewed() throws Exception {
        URL url = new URL("http://api.service.example/v1/user/servicecomment?u=" + AppRun.UID + "&t=2&p=1");
        // The \A delimiter makes Scanner return the whole response as one token. This reads the
        // server's state directly instead of through the app's list.
        return new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void aServiceReviewedWithStarsMovesToTheReviewedPage() throws Exception {
        MainActivity main = mine();
        main.findViewById(R.id.mine_comments).performClick();
        // The list screen is built with a controller so the test can pause and resume it around
        // the review screen, the way a real launch and return would.
        ActivityController<CommentListActivity> controller = Robolectric.buildActivity(CommentListActivity.class, next(main)).setup();
        CommentListActivity screen = controller.get();
        assertEquals("内饰清洁|商家：途安汽修（汉口店）|2026-12-06 16:45", rows(page(screen, 0), 4, "").get(0));
        tap(page(screen, 0), 0);
        ShadowActivity.IntentForResult toComment = AppRun.forResult(screen);
        // Pausing the list here lets controller.resume run the same return path a real device
        // would.
        controller.pause();
        ActivityController<CommentActivity> commenting = Robolectric.buildActivity(CommentActivity.class, toComment.intent).setup();
        Activity comment = commenting.get();
        assertEquals("内饰清洁", text(comment, R.id.tv_ecomment_service));
        comment.findViewById(R.id.btn_ecomment_submit).performClick();
        // Submitting with no text or stars is stopped by a dialog whose message is the
        // comment_null string.
        assertEquals(comment.getString(R.string.comment_null), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ((EditText) comment.findViewById(R.id.et_ecomment_content)).setText("内饰很干净");
        comment.findViewById(R.id.star_3).performClick();
        // The pause and resume come between filling the form and submitting, so the text and the
        // three stars must survive that round trip to reach the server (3分 shows up on the
        // reviewed page).
        commenting.pause().resume();
        AppRun.fail("/v1/user/servicecomment", true);
        comment.findViewById(R.id.btn_ecomment_submit).performClick();
        // With the review call forced to fail, the screen shows the failure toast and stays open
        // so the user can submit again.
        told(FAILED);
        assertFalse(comment.isFinishing());
        AppRun.fail("/v1/user/servicecomment", false);
        comment.findViewById(R.id.btn_ecomment_submit).performClick();
        await(comment::isFinishing);
        // Once the screen finishes, the server is polled directly until its reviewed list contains
        // so3006, so the later list checks do not race the write.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return reviewed().contains("so3006");
            }
        });
        shadowOf(screen).receiveResult(toComment.intent, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
        controller.resume();
        // After the return, page 0 still holds 4 rows, but it now starts with a different service
        // because the reviewed one has left it.
        rows(page(screen, 0), 4, "空调清洗|");
        screen.findViewById(R.id.commented_label).performClick();
        List<String> reviews = rows(page(screen, 1), 2, "内饰清洁");
        assertEquals("内饰清洁|商家：途安汽修（汉口店）|综合评价：3分|我的评价：内饰很干净", reviews.get(0));
        assertEquals("精致洗车|商家：车友汽车美容（光谷店）|综合评价：4分|我的评价：洗得很干净，等的时间有点长", reviews.get(1));

        AppRun.fail("/v1/user/servicecomment", true);
        ShadowToast.reset();
        // The refreshable list's parent is the PullToRefreshListView that the drag must be sent
        // to.
        PullToRefreshListView reviewed = (PullToRefreshListView) page(screen, 1).getParent();
        drag(reviewed, 400);
        told(FAILED);
        // A failed refresh must still end the refreshing state as well as show the toast.
        assertFalse(AppRun.refreshing(reviewed));
    }

    @Test
    public void aFailedBrandOrSeriesLoadClosesItsDialogAndSaysSo() throws Exception {
        MainActivity main = AppRun.main();
        // Each screen is opened while its own endpoint fails. Both must show the failure toast and
        // close their waiting dialog.
        AppRun.fail("/v1/fennorio/series", true);
        open(new Intent(main, BrandSeriesActivity.class).putExtra("brandId", "1").putExtra("brandName", "宝马"));
        told(FAILED);
        assertFalse(AppRun.waiting());
        AppRun.fail("/v1/carshop/brand", true);
        open(new Intent(main, CarBrandsActivity.class));
        told(FAILED);
        assertFalse(AppRun.waiting());
    }

    @Test
    public void theServicesToReviewComeInPagesOfFour() throws Exception {
        MainActivity main = mine();
        main.findViewById(R.id.mine_comments).performClick();
        FragmentActivity screen = (FragmentActivity) open(next(main));
        rows(page(screen, 0), 4, "内饰清洁");
        PullToRefreshListView pull = (PullToRefreshListView) page(screen, 0).getParent();
        drag(pull, -400);
        // Each page holds at most four services: the pull-up adds just one row, a fifth, 小保养, and
        // the pull-down reload goes back to the first four.
        assertEquals("小保养", rows(page(screen, 0), 5, "内饰清洁").get(4).split("\\|")[0]);
        drag(pull, 400);
        rows(page(screen, 0), 4, "内饰清洁");
    }
}
