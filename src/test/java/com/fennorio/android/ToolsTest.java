/*
 * Tests the Tools tab's plate restriction lookup and its insurance quote request, plus screens and
 * dialogs built with no caller, under Robolectric against AppRun's server. Tool screens are
 * reached by selecting the Tools tab, tapping a row and opening the intent it started. Pickers and
 * the camera are started for a result: the helpers take the started intent, open or answer it, and
 * hand the result back with receiveResult. Expected restriction rules are computed from the device
 * calendar, so the assertions hold on any weekday. Cases that depend on the city first write the
 * chosen city into the app's preferences.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.fennorio.android.fragment.CommentedFragment;
import com.fennorio.android.ui.ChoiceAddressActivity;
import com.fennorio.android.ui.InsCompaniesActivity;
import com.fennorio.android.ui.MainActivity;
import com.fennorio.android.ui.selfview.SShareDialog;
import com.fennorio.android.ui.selfview.ScrollGridView;
import com.fennorio.android.ui.selfview.ShareDialog;
import com.fennorio.android.ui.selfview.UploadDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts against AppRun's server.
        AppRun.server();
    }

    /** The Tools tab's row with this id, tapped, and the screen it opens. */
    private static Activity tool(int row) throws Exception {
        MainActivity main = AppRun.main();
        main.selectToolTab(null);
        // Idling the main looper lets the Tools tab's views attach before the row is looked up by
        // id.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(row).performClick();
        return open(next(main));
    }

    /** Plate entry, then the restriction screen it opens. */
    private static Activity restriction(String plate) throws Exception {
        Activity entry = tool(R.id.tool_diss_plate);
        ((EditText) entry.findViewById(R.id.plate)).setText(plate);
        // A valid plate makes the entry screen start the restriction screen, which is then opened.
        entry.findViewById(R.id.query).performClick();
        return open(next(entry));
    }

    /** One of the restriction screen's day pages (0 today), opened by its label, once loaded. */
    private static TextView[] day(final FragmentActivity screen, int page) throws Exception {
        // The page index picks the label: 0 today, 1 tomorrow, 2 the day after.
        int[] labels = {R.id.today_label, R.id.tomorrow_label, R.id.after_tomorrow_label};
        screen.findViewById(labels[page]).performClick();
        // FragmentPagerAdapter tags its page fragments "android:switcher:<pager id>:<position>",
        // so the page's fragment is found by this tag.
        final String tag = "android:switcher:" + R.id.pager + ":" + page;
        // The views are looked up inside the wait because the fragment or its view may not exist
        // yet. They are handed out through this array.
        final TextView[] views = new TextView[3];
        await(new Callable<Boolean>() {
            public Boolean call() {
                android.view.View v = screen.getSupportFragmentManager().findFragmentByTag(tag).getView();
                views[0] = (TextView) v.findViewById(R.id.allow);
                views[1] = (TextView) v.findViewById(R.id.deny);
                views[2] = (TextView) v.findViewById(R.id.suggest);
                // A suggestion containing "尾号" means the day's rule has been filled in.
                return views[2].getText().toString().contains("尾号");
            }
        });
        return views;
    }

    /** Wuhan's seeded rule: the last digits that may not drive, Monday first. */
    private static final String[] WUHAN = {"尾号1、6", "尾号2、7", "尾号3、8", "尾号4、9", "尾号5、0", "无", "无"};

    @Test
    public void aPlateShowsTheThreeDaysOfTheCitysRule() throws Exception {
        FragmentActivity screen = (FragmentActivity) restriction("12346");
        // The default city's plate prefix is added to the title, and the entered plate is kept in
        // preferences under diss_plate.
        assertEquals("鄂A12346", text(screen, R.id.title));
        assertEquals("12346", screen.getSharedPreferences("com.fennorio.android", 0).getString("diss_plate", ""));
        String[] names = {"今日", "明日", "后日"};
        for (int page = 0; page < 3; page++) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, page);
            // (DAY_OF_WEEK + 5) % 7 maps Calendar's Sunday=1 to Saturday=7 onto Monday=0 to
            // Sunday=6, matching the Monday-first tables. Monday (2) gives 7 % 7 = 0, and Sunday
            // (1) gives 6.
            int weekday = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            TextView[] views = day(screen, page);
            assertEquals(WUHAN[weekday], views[1].getText().toString());
            // The plate ends in 6, which Wuhan bars only on Monday (index 0, "尾号1、6"). So only
            // then does the suggestion say it is restricted.
            assertEquals(names[page] + (weekday == 0 ? "尾号6限行，请改乘公共交通" : "尾号6可正常通行"),
                    views[2].getText().toString());
        }
    }

    @Test
    public void aShortPlateIsRefusedAndAnotherCityJudgesTheLastDigitByItsOwnRule() throws Exception {
        Activity entry = tool(R.id.tool_diss_plate);
        ((EditText) entry.findViewById(R.id.plate)).setText("1234");
        entry.findViewById(R.id.query).performClick();
        assertEquals("请提供正确的车牌号码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(entry).getNextStartedActivity());

        changsha();
        FragmentActivity screen = (FragmentActivity) restriction("2346D");
        assertEquals("湘A2346D", text(screen, R.id.title));
        String[] changsha = {"尾号1、9", "尾号2、8", "尾号3、7", "尾号4、6", "尾号5、0", "无", "无"};
        // Under Changsha's table, digit 6 is barred on Thursday (index 3, "尾号4、6"). So the
        // expected suggestion turns on weekday == 3, judged by the plate's last digit even though
        // it ends in D.
        int weekday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        TextView[] views = day(screen, 0);
        assertEquals(changsha[weekday], views[1].getText().toString());
        assertEquals(weekday == 3 ? "今日尾号6限行，请改乘公共交通" : "今日尾号6可正常通行", views[2].getText().toString());
    }

    /** Changsha as the chosen city. */
    private static void changsha() {
        // commit() writes synchronously, so the screens opened next already read Changsha.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.fennorio.android", 0).edit()
                .putString("city", "长沙").putString("cid", "4eb2cf1d03640bdb09167531").commit();
    }

    /** Submits the quote and returns the message of the dialog that answers it. */
    private static String submit(Activity quote) throws Exception {
        quote.findViewById(R.id.submit).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // ProgressDialog extends AlertDialog, so the latest alert is the progress until
                // the answer replaces it.
                return !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
            }
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Answers the camera's intent with a thumbnail, as the camera app does. */
    private static void photograph(Activity screen, int image) throws Exception {
        screen.findViewById(image).performClick();
        // Item 0 of the image-source dialog leads to the capture intent that is checked below.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult camera = AppRun.forResult(screen);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The result carries an 80x60 bitmap under "data", the form a capture result takes without
        // an output file.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888)));
    }

    /** Opens the picker that this row starts for a result, taps these rows, confirms, and hands the pick back. */
    private static void pick(Activity screen, int row, int... rows) throws Exception {
        screen.findViewById(row).performClick();
        ShadowActivity.IntentForResult started = AppRun.forResult(screen);
        // The picker is opened from the intent started for a result. Its list is awaited because
        // the rows load asynchronously.
        final Activity picker = open(started.intent);
        final ListView list = (ListView) picker.findViewById(R.id.list);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        // Each given row is tapped once. With no rows given, the picker is confirmed with nothing
        // chosen.
        for (int i : rows) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
        }
        picker.findViewById(R.id.button).performClick();
        // The picker's own result code and intent are handed back to the screen, as the platform
        // does when a started activity finishes.
        shadowOf(screen).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void aQuoteRequestGoesWithItsCategoriesCompaniesAndPhotos() throws Exception {
        // Creates the public pictures directory and makes a camera activity resolve for
        // ACTION_IMAGE_CAPTURE, so the camera route has a target.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Activity quote = tool(R.id.tool_insure);
        // Rows 0 and 2 pick two categories and then two companies. The screen joins the names with
        // ", ", while the server's confirmation joins the categories with "," and counts 2
        // companies and 1 photo.
        pick(quote, R.id.categories, 0, 2);
        assertEquals("交强险, 第三者责任险", text(quote, R.id.selected_categories));
        pick(quote, R.id.companies, 0, 2);
        assertEquals("中国人保, 太平洋保险", text(quote, R.id.selected_companies));
        photograph(quote, R.id.image1);
        ((EditText) quote.findViewById(R.id.phone)).setText("13800138000");
        assertEquals("已收到您的第1次询价：交强险,第三者责任险，2家保险公司报价后将致电13800138000，行驶证照片1张", submit(quote));
    }

    @Test
    public void aGalleryPhotoGoesWithTheQuoteAndAPhotoGoneBeforeTheSendIsSaid() throws Exception {
        Activity quote = tool(R.id.tool_insure);
        pick(quote, R.id.categories, 0);
        pick(quote, R.id.companies, 0);
        // a gallery app's pick: a plain media Uri, not a document one
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "licence.jpg");
        Uri uri = quote.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The DATA column gives the file path behind the inserted media row. The file is then
        // created with three bytes so the picked photo has content to send.
        Cursor row = quote.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        File photo = new File(row.getString(0));
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        quote.findViewById(R.id.image2).performClick();
        // Item 1 of the source dialog takes the gallery route, and it is answered with the media
        // Uri.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        shadowOf(quote).receiveResult(AppRun.forResult(quote).intent, Activity.RESULT_OK, new Intent().setData(uri));
        ((EditText) quote.findViewById(R.id.phone)).setText(AppRun.PHONE);
        assertEquals("已收到您的第1次询价：交强险，1家保险公司报价后将致电13800138000，行驶证照片1张", submit(quote));

        // Once the file is deleted, the second submit can't send the photo. The user is told
        // FAILED, and no dialog stays showing.
        photo.delete();
        quote.findViewById(R.id.submit).performClick();
        told(FAILED);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void theCompaniesAreTheCitysAndAQuoteWithoutAPhoneIsRefused() throws Exception {
        changsha();
        Activity quote = tool(R.id.tool_insure);
        // Confirming the company picker with no row tapped leaves the selection empty.
        pick(quote, R.id.companies);
        assertEquals("", text(quote, R.id.selected_companies));
        pick(quote, R.id.categories, 1);
        pick(quote, R.id.companies, 0, 1);
        // In Changsha, row 1 is "阳光保险", while the default city's row 1 is "中国平安" (see
        // theCompanyPickReturnsTheTappedName), so the list follows the city.
        assertEquals("中国人保, 阳光保险", text(quote, R.id.selected_companies));
        // Categories and companies are both set, so the refusal is for the missing phone alone.
        assertEquals("请填写联系电话", submit(quote));
    }

    @Test
    public void theCompanyPickReturnsTheTappedName() throws Exception {
        Activity pick = open(new Intent(AppRun.main(), InsCompaniesActivity.class));
        ListView list = (ListView) pick.findViewById(R.id.companies);
        // The list has one row per entry of Config.INS_COMPANIES. Tapping a row returns its name
        // at once and finishes the picker.
        assertEquals(Config.INS_COMPANIES.length, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals("中国平安", shadowOf(pick).getResultIntent().getStringExtra("company"));
        assertTrue(pick.isFinishing());
    }

    @Test
    public void theScreensAndDialogsWithoutACallerBuildAndOpen() throws Exception {
        MainActivity main = AppRun.main();
        // Opened with a bare intent rather than from any screen of the app. The up indicator must
        // finish it.
        Activity address = open(new Intent(main, ChoiceAddressActivity.class));
        address.findViewById(R.id.up_indicator).performClick();
        assertTrue(address.isFinishing());

        CommentedFragment commented = new CommentedFragment();
        // commitNow attaches the fragment synchronously, so its list view can be found at once.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, commented).commitNow();
        assertNotNull(main.findViewById(R.id.ptlv_commed_list));
        ScrollGridView images = new ScrollGridView(main);
        commented.initInfoImages(images, "a.png");
        // Given one image, the grid gets a positive width.
        assertTrue(images.getLayoutParams().width > 0);

        ShareDialog share = new ShareDialog(main, R.layout.dialog_share);
        share.show();
        // Each getter must return its view once the dialog is shown.
        for (TextView v : new TextView[] {share.getWeChat(), share.getWXCircle(), share.getQQ(), share.getQzone(), share.getDismiss()}) {
            assertNotNull(v);
        }
        SShareDialog sshare = new SShareDialog(main, R.layout.dialog_sshare);
        sshare.show();
        for (TextView v : new TextView[] {sshare.getWeChat(), sshare.getWXCircle(), sshare.getQQ(), sshare.getQzone(),
                sshare.getQr(), sshare.getDismiss()}) {
            assertNotNull(v);
        }
        UploadDialog upload = new UploadDialog(main, R.layout.dialog_upload);
        upload.show();
        assertNotNull(upload.getProgressBar());
        // A fresh upload dialog starts at "0%".
        assertEquals("0%", upload.getPercent().getText().toString());
        assertNotNull(upload.getCancel());
        upload.dismiss();
        // dismiss() must close the dialog that the wrapper holds.
        assertFalse(upload.dialog.isShowing());
    }
}
