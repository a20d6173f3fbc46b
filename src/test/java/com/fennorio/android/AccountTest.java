/*
 * Drives the app's account screens under Robolectric against a local server and then reads back
 * both the screens and the server's stored users, codes and feedback. Each test first resets that
 * server and the app's process-wide state, then moves between screens by clicking a view, waiting
 * for the intent that click starts and building the named activity from it. Fields are filled by
 * setting their text, and results are awaited on the main looper, because server answers and
 * timers post there later. Helpers chain these steps: go and loginScreen open screens, code polls
 * the server for the code it kept, confirm and pick press dialog buttons and drain the looper, and
 * receiveSms broadcasts a built SMS.
 */
package com.fennorio.android;

import static com.fennorio.android.AppRun.FAILED;
import static com.fennorio.android.AppRun.PHONE;
import static com.fennorio.android.AppRun.UID;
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
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;

import com.fennorio.android.ui.BaseActivity;
import com.fennorio.android.ui.LoginActivity;
import com.fennorio.android.ui.LoginWithCaptchaActivity;
import com.fennorio.android.ui.MainActivity;
import com.fennorio.android.ui.RegisterActivity;
import com.fennorio.android.ui.ServicePurchaseActivity;
import com.fennorio.android.ui.UserInformationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import com.google.gson.JsonObject;
import server.StandInServer;

/** Login (password and SMS code), sign-up, SMS auto-fill, profile and feedback, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * A number not among the seeded users, so sign-up with it goes through, while the last test
     * shows a login-code request for it refused.
     */
    private static final String NEW_PHONE = "13700137000";

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so codes, users and feedback from an earlier test are gone; the
        // feedback check that reads the first stored entry depends on this.
        AppRun.server();
    }

    /** The code the server made for the phone, waited for: it cannot send the SMS, it keeps the code. */
    private static String code(final String phone) throws Exception {
        // Polled rather than read once: the code request leaves through the app's network thread,
        // and the phone key appears under codes only after the server has handled it.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return AppRun.state().getAsJsonObject("codes").has(phone);
            }
        });
        return AppRun.state().getAsJsonObject("codes").get(phone).getAsString();
    }

    /** The SMS the server would send to the phone. */
    private static String sms(String phone) throws Exception {
        // Wraps the code in surrounding text, so the app's SMS reader must pick the code out
        // rather than take the whole body.
        return "您的验证码是" + code(phone) + "，请勿告诉他人。";
    }

    private static Activity loginScreen() throws Exception {
        MainActivity main = AppRun.main();
        main.selectMyTab(null);
        // With no one logged in, the Mine tab starts the login screen; next waits for that intent
        // and open builds the activity from it.
        return open(next(main));
    }

    /**
     * The result type is inferred from the caller's variable; open casts without a check, so a
     * wrong target type fails with a ClassCastException at the caller.
     */
    private static <T extends Activity> T go(Activity from, int id) throws Exception {
        from.findViewById(id).performClick();
        return open(next(from));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Waits instead of asserting once, since the field is filled from a server answer that lands
     * on the main looper after the screen opens.
     */
    private static void shows(final Activity a, final int id, final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(text(a, id));
            }
        });
    }

    /** Waits for the dialog with that message and presses its OK button. */
    private static void confirm(final String message) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // The message must match in full and the dialog must still show, so a dialog that
                // was already dismissed is never pressed again.
                return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the looper lets the button's posted work, such as finishing the screen, happen
        // before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a date in the profile's date dialog that the field with that id opens. */
    private static void pick(Activity profile, int id, int year) {
        profile.findViewById(id).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month index 0 is January, so year 1991 leads to the stored text 1991-01-02 that later
        // assertions expect.
        date.updateDate(year, 0, 2);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the date listener's posted work so the field shows the date before save is clicked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers an SMS, as the system would: an SMS-DELIVER PDU (UCS-2 text) in an SMS_RECEIVED broadcast. */
    private static void receiveSms(Activity a, String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[] {0, 0x04, 8, (byte) 0x81, 0x01, 0x69, 0x00, 0x00, 0, 0x08});
        pdu.write(new byte[] {0x52, 0x10, 0x71, 0x21, 0x43, 0x00, 0x23});
        // UTF-16BE matches the UCS-2 text that the message declares, two bytes per character.
        byte[] body = text.getBytes("UTF-16BE");
        // write(int) keeps only the low eight bits, so the length byte holds for bodies up to 255
        // bytes; the message from sms() is 20 characters, 40 bytes.
        pdu.write(body.length);
        pdu.write(body);
        // One PDU in the array makes a single-part message; the format extra tells the platform's
        // parser which PDU layout to read.
        a.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp"));
        // Delivers the broadcast to the receivers the screen registered, so the field is filled by
        // the time this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The jobs.

    @Test
    public void signUpWithTheServersCodeOpensMineWithThePointsNotice() throws Exception {
        Activity register = go(loginScreen(), R.id.tv_login_register);
        type(register, R.id.et_regist_phone, NEW_PHONE);
        // Asks the server for a code; code() then waits until the server holds it.
        register.findViewById(R.id.tv_regist_getcode).performClick();
        type(register, R.id.et_regist_inputcode, code(NEW_PHONE));
        type(register, R.id.et_regist_nickname, "新车主");
        type(register, R.id.et_regist_pwd, "abc123");
        MainActivity main = go(register, R.id.btn_register);
        // The sign-up success notice appears on the main screen that sign-up opened; it is
        // dismissed before the Mine fields are read.
        confirm("注册成功，赠送100积分");
        shows(main, R.id.mine_nickname, "新车主");
        shows(main, R.id.mine_score, "100");

        // the server kept the password hash: the new number logs in with that password
        Activity login = open(new Intent(main, LoginActivity.class).putExtra("refer", "main"));
        type(login, R.id.et_login_phone, NEW_PHONE);
        type(login, R.id.et_login_password, "abc123");
        login.findViewById(R.id.btn_login).performClick();
        // Only the class of the started screen is checked; reaching it means the server accepted
        // the password it stored at sign-up.
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
    }

    @Test
    public void theSmsWithTheCodeFillsTheCodeFieldOnRegisterAndCodeLogin() throws Exception {
        Activity login = loginScreen();
        Activity register = go(login, R.id.tv_login_register);
        type(register, R.id.et_regist_phone, NEW_PHONE);
        register.findViewById(R.id.tv_regist_getcode).performClick();
        // sms() waits for the server's code first, so the broadcast carries the very code the
        // field must then show.
        receiveSms(register, sms(NEW_PHONE));
        assertEquals(code(NEW_PHONE), text(register, R.id.et_regist_inputcode));

        // The same login screen is used again; its forgot-password link opens the code-login
        // screen.
        Activity captcha = go(login, R.id.tv_login_forgetpwd);
        type(captcha, R.id.et_logbycaptcha_phone, PHONE);
        captcha.findViewById(R.id.tv_logbycaptcha_getcode).performClick();
        receiveSms(captcha, sms(PHONE));
        assertEquals(code(PHONE), text(captcha, R.id.et_logbycaptcha_code));
    }

    @Test
    public void passwordLoginOpensMineForThatUser() throws Exception {
        MainActivity main = AppRun.login();
        shows(main, R.id.mine_nickname, "小明");
        // The uid is read from the preferences named after the package; the empty default makes a
        // missing key fail the comparison.
        assertEquals(UID, main.getSharedPreferences("com.fennorio.android", 0).getString("uid", ""));
    }

    @Test
    public void codeLoginWithTheServersCodeOpensMine() throws Exception {
        Activity captcha = go(loginScreen(), R.id.tv_login_forgetpwd);
        type(captcha, R.id.et_logbycaptcha_phone, PHONE);
        captcha.findViewById(R.id.tv_logbycaptcha_getcode).performClick();
        type(captcha, R.id.et_logbycaptcha_code, code(PHONE));
        MainActivity main = go(captcha, R.id.btn_logbycaptcha_login);
        shows(main, R.id.mine_nickname, "小明");
    }

    @Test
    public void profileSavesTheFieldsWithoutAnAvatarThenWithTheCroppedAvatar() throws Exception {
        MainActivity main = AppRun.login();
        BaseActivity profile = go(main, R.id.mine_profile);
        shows(profile, R.id.et_profile_nickname, "小明");
        type(profile, R.id.et_profile_nickname, "明明");
        type(profile, R.id.et_profile_realname, "张小明");
        ((Spinner) profile.findViewById(R.id.sp_profile_gender)).setSelection(2);
        // Picks 1991 in the birth field's dialog, stored as 1991-01-02.
        pick(profile, R.id.ll_profile_birth, 1991);
        profile.findViewById(R.id.btn_profile_save).performClick();
        confirm("个人资料已保存");
        assertTrue(profile.isFinishing());
        JsonObject user = StandInServer.find(AppRun.state().getAsJsonArray("users"), "uid", UID);
        // Gender is stored as the spinner position as a string: position 2 becomes "2".
        assertEquals(Arrays.asList("明明", "张小明", "2", "1991-01-02"), Arrays.asList(user.get("nickname").getAsString(),
                user.get("realname").getAsString(), user.get("gender").getAsString(), user.get("birthday").getAsString()));
        // No picture was chosen, so the save sends no face and the server stores none.
        assertFalse(user.has("face"));

        // Opened again from the same main screen; the real-name wait covers the fetch of the
        // profile just saved.
        BaseActivity again = go(main, R.id.mine_profile);
        shows(again, R.id.et_profile_realname, "张小明");
        assertEquals("明明", text(again, R.id.et_profile_nickname));
        assertEquals("1991-01-02", text(again, R.id.tv_profile_birth));
        // The licence date was not touched in the first save and keeps the value the server
        // already held.
        assertEquals("2026-08-31", text(again, R.id.tv_profile_cartime));
        assertEquals(2, ((Spinner) again.findViewById(R.id.sp_profile_gender)).getSelectedItemPosition());
        again.findViewById(R.id.iv_userpro_portrait).performClick();
        // mView is the photo dialog that the portrait click opened; this button leads to a gallery
        // pick.
        again.mView.findViewById(R.id.btn_pcdialog_map).performClick();
        // forResult also drops the plain copy of the start, so a later next() on this screen
        // cannot see the pick.
        Intent pick = AppRun.forResult(again).intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(again.getCacheDir(), "picked.png");
        FileOutputStream png = new FileOutputStream(picked);
        // A real 200 by 200 PNG in the cache, so the Uri handed back names a readable file.
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        // receiveResult calls onActivityResult with the request code of that start, as the system
        // would.
        shadowOf(again).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = AppRun.forResult(again).intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop is asked for on the same Uri the pick returned.
        assertEquals(Uri.fromFile(picked), crop.getData());
        shadowOf(again).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)));
        again.findViewById(R.id.btn_profile_save).performClick();
        confirm("个人资料已保存");

        File face = new File(again.getSharedPreferences("com.fennorio.android", 0)
                .getString("USER_HEADER_PICPATH", ""));
        // The saved picture's path is kept in the preferences; a non-empty file there shows the
        // bitmap was written.
        assertTrue(face.length() > 0);
        JsonObject stored = StandInServer.find(AppRun.state().getAsJsonArray("users"), "uid", UID).getAsJsonObject("face");
        assertEquals(face.getName(), stored.get("name").getAsString());
        // Name and size matching the local file show that the upload sent that file whole.
        assertEquals(face.length(), stored.get("size").getAsLong());
    }

    @Test
    public void feedbackReachesTheServerWithTheUidAndThanks() throws Exception {
        Activity feedback = go(AppRun.login(), R.id.mine_feedback);
        type(feedback, R.id.et_feedback_text, "预约很方便");
        feedback.findViewById(R.id.btn_feedback_submit).performClick();
        confirm("感谢您的宝贵意见，我们将尽快完善！");
        assertTrue(feedback.isFinishing());
        // The reset before the test leaves the feedback list empty, so entry 0 is this submission.
        JsonObject stored = AppRun.state().getAsJsonArray("feedback").get(0).getAsJsonObject();
        assertEquals(UID, stored.get("u").getAsString());
        assertEquals("预约很方便", stored.get("f").getAsString());
    }

    // The rules and error paths they rest on.

    @Test
    public void registerChecksEachFieldBeforeSending() throws Exception {
        Activity register = go(loginScreen(), R.id.tv_login_register);
        // Each row fills all four fields and names the expected toast; the rows show checks run
        // phone, format, code, code digits, nickname, password, and the first failing one is told.
        String[][] steps = {
                {"", "", "", "", "手机号码不能为空!"},
                {"1380013800", "", "", "", "请输入正确格式的手机号码"},
                {NEW_PHONE, "", "", "", "验证码不能为空"},
                {NEW_PHONE, "12345a", "", "", "验证码为6位数字，请正确输入"},
                {NEW_PHONE, "123456", "", "", "昵称不能为空"},
                {NEW_PHONE, "123456", "新车主", "", "密码不能为空"}};
        for (String[] s : steps) {
            type(register, R.id.et_regist_phone, s[0]);
            type(register, R.id.et_regist_inputcode, s[1]);
            type(register, R.id.et_regist_nickname, s[2]);
            type(register, R.id.et_regist_pwd, s[3]);
            register.findViewById(R.id.btn_register).performClick();
            // Read without waiting: these checks toast before any request is sent.
            assertEquals(s[4], ShadowToast.getTextOfLatestToast());
        }
        type(register, R.id.et_regist_phone, "1380013800");
        // The get-code link applies the same phone-format check before asking the server.
        register.findViewById(R.id.tv_regist_getcode).performClick();
        assertEquals("请输入正确格式的手机号码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theServerRefusesAnExistingNumberAndAWrongCode() throws Exception {
        Activity register = go(loginScreen(), R.id.tv_login_register);
        type(register, R.id.et_regist_phone, PHONE);
        register.findViewById(R.id.tv_regist_getcode).performClick();
        // The seeded number is refused with a dialog, not a toast.
        confirm("该手机号已注册");
        // the refused request stops the countdown at its next tick, a second later, and the button takes a click again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        type(register, R.id.et_regist_phone, NEW_PHONE);
        register.findViewById(R.id.tv_regist_getcode).performClick();
        // Chooses a six-digit code certain to differ from the server's: if the server made 111111,
        // 222222 is sent.
        type(register, R.id.et_regist_inputcode, code(NEW_PHONE).equals("111111") ? "222222" : "111111");
        type(register, R.id.et_regist_nickname, "新车主");
        type(register, R.id.et_regist_pwd, "abc123");
        register.findViewById(R.id.btn_register).performClick();
        // The refusal comes in the server's answer, so it is waited for.
        told("验证码错误");
        // A refused sign-up starts no screen.
        assertEquals(null, shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void aWrongPasswordOrCodeDoesNotLogIn() throws Exception {
        Activity login = loginScreen();
        type(login, R.id.et_login_phone, PHONE);
        type(login, R.id.et_login_password, "654321");
        login.findViewById(R.id.btn_login).performClick();
        // The wrong password is refused by the server, hence the wait.
        told("登录失败，用户名或密码错误");

        Activity captcha = go(login, R.id.tv_login_forgetpwd);
        type(captcha, R.id.et_logbycaptcha_phone, "1380013800");
        captcha.findViewById(R.id.tv_logbycaptcha_getcode).performClick();
        // On this screen a malformed number is told in a dialog, where sign-up used a toast.
        confirm("请输入正确的手机号码！");
        type(captcha, R.id.et_logbycaptcha_phone, PHONE);
        captcha.findViewById(R.id.tv_logbycaptcha_getcode).performClick();
        // Same choice as on sign-up: a code that cannot be the server's.
        type(captcha, R.id.et_logbycaptcha_code, code(PHONE).equals("111111") ? "222222" : "111111");
        captcha.findViewById(R.id.btn_logbycaptcha_login).performClick();
        told("登录失败");
        // A failed code login starts no screen.
        assertEquals(null, shadowOf(captcha).getNextStartedActivity());
    }

    @Test
    public void loginOpensTheScreenNamedByClsWithTheExtrasOrGoesBack() throws Exception {
        String purchase = ServicePurchaseActivity.class.getName();
        // cls names the screen to open after login, and extras such as price are passed on to it.
        Activity login = open(new Intent(AppRun.main(), LoginActivity.class)
                .putExtra("cls", purchase).putExtra("refer", purchase).putExtra("price", "30.0"));
        type(login, R.id.et_login_phone, PHONE);
        type(login, R.id.et_login_password, AppRun.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        Intent next = next(login);
        assertEquals(purchase, next.getComponent().getClassName());
        assertEquals("30.0", next.getStringExtra("price"));
        // Login finishes itself once it has started the named screen.
        assertTrue(login.isFinishing());

        // With this cls the login starts nothing after success and only finishes.
        login = open(new Intent(login, LoginActivity.class).putExtra("cls", "com.fennorio.android.ui.SProOrderActivity"));
        type(login, R.id.et_login_phone, PHONE);
        type(login, R.id.et_login_password, AppRun.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        final Activity back = login;
        // Finishing follows the server's answer, so it is awaited.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return back.isFinishing();
            }
        });
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void profileRefusesAnEmptyRealNameOrNoGender() throws Exception {
        Activity profile = go(AppRun.login(), R.id.mine_profile);
        shows(profile, R.id.et_profile_realname, "张明");
        // A single space counts as empty, so the real-name check looks past blanks.
        type(profile, R.id.et_profile_realname, " ");
        profile.findViewById(R.id.btn_profile_save).performClick();
        assertEquals("请填写您的真实姓名", ShadowToast.getTextOfLatestToast());
        type(profile, R.id.et_profile_realname, "张明");
        ((Spinner) profile.findViewById(R.id.sp_profile_gender)).setSelection(0);
        profile.findViewById(R.id.btn_profile_save).performClick();
        // Spinner position 0 counts as no gender chosen.
        assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFeedbackIsRefusedByTheServer() throws Exception {
        Activity feedback = go(AppRun.login(), R.id.mine_feedback);
        feedback.findViewById(R.id.btn_feedback_submit).performClick();
        // The empty text is sent anyway; the server's refusal is told with the app's own string.
        told(feedback.getString(R.string.feedback_submit_fail));
        // A refused submission keeps the screen open for another try.
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void profileAsksForEachDateStillShowingItsPromptAndSavesBoth() throws Exception {
        MainActivity main = AppRun.login();
        // The profile fetch fails, so the form opens with neither date filled.
        AppRun.fail("/v1/user/profile", true);
        Activity profile = go(main, R.id.mine_profile);
        told(FAILED);
        // Calls are handled again before the saves below.
        AppRun.fail("/v1/user/profile", false);
        type(profile, R.id.et_profile_realname, "张明");
        ((Spinner) profile.findViewById(R.id.sp_profile_gender)).setSelection(1);
        profile.findViewById(R.id.btn_profile_save).performClick();
        // The licence date is checked before the birthday.
        assertEquals("请填写驾驶证到期日期", ShadowToast.getTextOfLatestToast());
        pick(profile, R.id.ll_profile_cartime, 2030);
        profile.findViewById(R.id.btn_profile_save).performClick();
        assertEquals("请填写您的生日", ShadowToast.getTextOfLatestToast());
        pick(profile, R.id.ll_profile_birth, 1991);
        profile.findViewById(R.id.btn_profile_save).performClick();
        confirm("个人资料已保存");
        JsonObject user = StandInServer.find(AppRun.state().getAsJsonArray("users"), "uid", UID);
        // Both dates come from pick with month 0 and day 2.
        assertEquals("1991-01-02 2030-01-02", user.get("birthday").getAsString() + " " + user.get("ddate").getAsString());
    }

    /** The camera's picture goes on to the crop also when the system recreated the screen meanwhile. */
    @Test
    public void theCameraPictureReachesTheCropAfterTheProfileWasRecreated() throws Exception {
        // Mounted storage lets the camera choice go on to the capture.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<UserInformationActivity> screen = Robolectric.buildActivity(UserInformationActivity.class,
                new Intent(AppRun.login(), UserInformationActivity.class)).setup();
        screen.get().findViewById(R.id.iv_userpro_portrait).performClick();
        screen.get().mView.findViewById(R.id.btn_pcdialog_camer).performClick();
        Intent camera = AppRun.forResult(screen.get()).intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // recreate builds a new instance through the saved-state path, as when the system drops
        // the screen while the camera runs.
        UserInformationActivity again = screen.recreate().get();
        // onActivityResult is protected, so it is called through reflection on the new instance.
        Method result = UserInformationActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        // Request code 2 with null data: the camera returns nothing in the intent, and the new
        // instance must still know where the picture was written.
        result.invoke(again, 2, Activity.RESULT_OK, null);
        // The crop must receive the same Uri the camera was told to write to.
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), AppRun.forResult(again).intent.getData());
    }

    /** A code screen that comes to the front again listens for the SMS with one receiver, not one per start. */
    @Test
    public void aCodeScreenStartedAgainKeepsOneSmsReceiver() throws Exception {
        // Pause, stop, restart and resume mimic a code screen that comes back to the front.
        Robolectric.buildActivity(LoginWithCaptchaActivity.class).setup().pause().stop().restart().resume();
        Robolectric.buildActivity(RegisterActivity.class).setup().pause().stop().restart().resume();
        // Two receivers for two screens: each keeps one through the restart.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("android.provider.Telephony.SMS_RECEIVED")).size());
    }

    /** Server errors on feedback, code login and sign-up are told; an unregistered number gets no code. */
    @Test
    public void serverErrorsAndAnUnknownNumberAreToldOnFeedbackCodeLoginAndSignUp() throws Exception {
        Activity feedback = go(AppRun.login(), R.id.mine_feedback);
        // Feedback calls fail from here on.
        AppRun.fail("/v1/feedback/post", true);
        type(feedback, R.id.et_feedback_text, "预约很方便");
        feedback.findViewById(R.id.btn_feedback_submit).performClick();
        told(FAILED);
        // After a failure the screen stays open for another try.
        assertFalse(feedback.isFinishing());

        Activity captcha = open(new Intent(feedback, LoginWithCaptchaActivity.class));
        type(captcha, R.id.et_logbycaptcha_phone, NEW_PHONE);
        captcha.findViewById(R.id.tv_logbycaptcha_getcode).performClick();
        // The server has no user with this number, so no code is made.
        told("该手机号未注册");
        AppRun.fail("/v1/user/lgxi3", true);
        type(captcha, R.id.et_logbycaptcha_phone, PHONE);
        // Any code will do here, as the login call itself is made to fail.
        type(captcha, R.id.et_logbycaptcha_code, "123456");
        captcha.findViewById(R.id.btn_logbycaptcha_login).performClick();
        told(FAILED);

        Activity register = open(new Intent(captcha, RegisterActivity.class));
        AppRun.fail("/v1/user/rgst3", true);
        type(register, R.id.et_regist_phone, NEW_PHONE);
        // No code was requested for this number; the sign-up call fails before any code is
        // compared.
        type(register, R.id.et_regist_inputcode, "123456");
        type(register, R.id.et_regist_nickname, "新车主");
        type(register, R.id.et_regist_pwd, "abc123");
        register.findViewById(R.id.btn_register).performClick();
        told(FAILED);
        // A failed sign-up starts no screen.
        assertEquals(null, shadowOf(register).getNextStartedActivity());
    }
}
