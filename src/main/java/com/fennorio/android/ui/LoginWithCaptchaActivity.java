/*
 * Lets a user sign in with a phone number and an SMS code. Tapping the code view checks the
 * number, posts the phone and device id, and starts a 60-second countdown driven by a Handler and
 * the updateTimer runnable. The shared fields seconds, waiting and stopTimer link the request
 * callbacks to that countdown, so a rejected or failed request ends it early and the reset branch
 * re-arms the next request. While the activity is started, an SMS broadcast receiver fills the
 * code field from incoming messages. The login button checks both inputs, posts phone and code,
 * and on success stores the signed-in flags in shared preferences and opens MainActivity.
 */
package com.fennorio.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fennorio.android.R;
import com.fennorio.android.global.GlobalContent;
import com.fennorio.android.receiver.SMSBroadCastReceiver;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.ParameterChecker;
import com.fennorio.android.util.RequestHelper;
import com.fennorio.android.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:验证码登录
 */
public class LoginWithCaptchaActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Main-thread handler created in onCreate; requestCaptcha and updateTimer both post to it, and
     * it exists before initView makes the code view clickable.
     */
    private Handler handler;
    /**
     * Countdown value where 60 means idle; requestCaptcha only sends while it equals 60 and
     * waiting is false, so taps during a countdown are ignored.
     */
    private int seconds = 60;
    /**
     * True from the start of a code request until updateTimer's reset branch clears it.
     */
    private boolean waiting = false;
    /**
     * Set to 1 by a rejected or failed code request so the next tick ends the countdown early;
     * onClick and the reset branch put it back to 0.
     */
    private int stopTimer = 0;
    private EditText et_logbycaptcha_phone, et_logbycaptcha_code;
    private SMSBroadCastReceiver mSMSBroadcastReceiver;
    private TextView tv_logbycaptcha_getcode;
    private Button btn_logbycaptcha_login;
    /**
     * Trimmed phone number from the last code-view tap, used for the 11-digit check in onClick.
     */
    private String phoneNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_with_captcha);
        // Adds this screen to the shared list that MainActivity's exit dialog walks, finishing
        // each listed activity.
        GlobalContent.ACTIVIES.add(this);
        // The handler must exist before initView wires the click listeners that can start the
        // timer.
        handler = new Handler();
        initView();
    }

    /**
     * Ticks once a second: while seconds > 1 and no stop is requested it decrements and shows the
     * value, so a fresh 60 shows 59, 58 … 1. The tick that then finds seconds == 1, or stopTimer
     * == 1, restores the view's text and color, sets seconds back to 60, clears waiting and
     * stopTimer, and makes the view clickable again.
     */
    private Runnable updateTimer = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                if(seconds > 1 && stopTimer == 0) {
                    tv_logbycaptcha_getcode.setText("" + --seconds);
                    handler.postDelayed(this, 1000);
                } else {
                    // Drops any still-queued post of this runnable before resetting, so the chain
                    // of ticks ends here.
                    handler.removeCallbacks(this);
                    tv_logbycaptcha_getcode.setText(getResources().getString(R.string.request_code));
                    tv_logbycaptcha_getcode.setBackgroundColor(getResources().getColor(R.color.gray));

                    seconds = 60;
                    waiting = false;
                    Log.d(this, "remove: " + seconds);
                    stopTimer = 0;
                    tv_logbycaptcha_getcode.setClickable(true);
                }
            }
        }
    };

    /**
     * Does nothing unless the countdown is idle. Otherwise it marks waiting, starts the countdown
     * almost at once and queues the POST, so the timer runs alongside the network call rather than
     * after it.
     */
    public void requestCaptcha() {
        if(seconds == 60 && !waiting) {
            waiting = true;
            // Kept final so getParams can send it as "d" when Volley builds the request body.
            final String deviceId = android.provider.Settings.Secure.getString(this.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);

            // 重置倒计时器
            seconds = 60;
            // 修改按钮背景色
            tv_logbycaptcha_getcode.setBackgroundColor(getResources().getColor(R.color.disabled_color));
            // A 1 ms delay runs the first tick right after this method returns; that tick shows
            // 59.
            handler.postDelayed(updateTimer, 1L);

            StringRequest req = new StringRequest(
                    Request.Method.POST,
                    "https://api.app-server.example/v1/user/lgxi3",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                final JSONObject json = new JSONObject(response);
                                Log.d(this, json.toString());
                                // A false "result" sets stopTimer, so the next tick ends the
                                // countdown, and shows the server's msg; a true result leaves the
                                // countdown running to its end.
                                if (!json.getBoolean("result")) {
                                    stopTimer = 1;
                                    showToast(json.getString("msg"));
                                }

                            } catch (JSONException e) {
                                // Unparsable JSON is only logged; the countdown keeps running.
                                Log.d(this, e.getMessage());
                            } finally {
                                // Re-enables the code view that onClick disabled, whether or not
                                // parsing succeeded.
                                tv_logbycaptcha_getcode.setClickable(true);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(this, error.toString());

                            tv_logbycaptcha_getcode.setClickable(true);
                            // Ends the countdown on the next tick, the same way a rejected
                            // response does.
                            stopTimer = 1;
                            showToast(getString(R.string.connect_network_fail));
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();

                    // The phone is read from the field when Volley builds the body and sent as
                    // "u".
                    params.put("u", ((EditText)findViewById(R.id.et_logbycaptcha_phone)).getText().toString());
                    params.put("d", deviceId);

                    Log.d(this, params.toString());

                    return params;
                }
            };

            // 提交请求
            RequestHelper.getInstance(this).addToRequest(req);
        }
    }

    /**
     * Posts phone as "u" and captcha as "c". A false "result" or an unparsable body shows a
     * login-failed toast, a Volley error shows the network-failure toast, and none of them
     * retries.
     */
    private void login(final String phone, final String captcha) {
        StringRequest req = new StringRequest(
                Request.Method.POST,
                "https://api.app-server.example/v1/user/lgxi3",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String str) {
                        try {
                            JSONObject json = new JSONObject(str);
                            Boolean status = json.getBoolean("result");
                            if (!status) {
                                Toast.makeText(LoginWithCaptchaActivity.this, "登录失败", Toast.LENGTH_LONG).show();
                                return;
                            }
                            Log.d(this, "it's ok");

                            // Writes into the same preferences file that MainActivity reads;
                            // commit writes synchronously, so the flags are stored before
                            // MainActivity starts.
                            SharedPreferences sp = getSharedPreferences("com.fennorio.android", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            // A missing "u" throws JSONException here, which lands in the catch
                            // and shows the failure toast before anything is committed.
                            editor.putString("uid", json.getString("u"));
                            Log.d(this, json.getString("u"));
                            editor.putBoolean("logged", true);
                            // 打上已经登录过的标记
                            editor.putBoolean("isAuthenticated", true);
                            editor.commit();

                            Intent intent = new Intent(LoginWithCaptchaActivity.this, MainActivity.class);
                            String refer = LoginWithCaptchaActivity.this.getIntent().getStringExtra("refer");
                            Log.d(this, "refer: " + refer);

                            // Any refer extra on this screen's own intent, whatever its value,
                            // becomes refer=login, which makes MainActivity open its My tab
                            // instead of Home.
                            if (refer != null) {
                                intent.putExtra("refer", "login");
                            }
                            startActivity(intent);

                        } catch (JSONException e) {
                            Toast.makeText(LoginWithCaptchaActivity.this, "登录失败", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showToast(getString(R.string.connect_network_fail));
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("u", phone);
                params.put("c", captcha);

                return params;
            }
        };

        RequestHelper.getInstance(this).addToRequest(req);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 注册广播接收
        if (mSMSBroadcastReceiver != null) {
            unregisterReceiver(mSMSBroadcastReceiver);
        }
        mSMSBroadcastReceiver = new SMSBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // Highest priority asks the system to deliver the SMS broadcast here before lower-priority
        // receivers.
        intentFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(mSMSBroadcastReceiver, intentFilter);
        System.out.println("广播注册成功");

        mSMSBroadcastReceiver.setOnReceivedMessageListener(new SMSBroadCastReceiver.MessageListener() {
            @Override
            public void onReceived(String message) {
                // Utils.patternCode takes the message text, and its result replaces whatever is in
                // the code field.
                et_logbycaptcha_code.setText(Utils.patternCode(message));
                Toast.makeText(LoginWithCaptchaActivity.this, "验证码已经填好", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 解除已经注册的广播
        unregisterReceiver(mSMSBroadcastReceiver);
    }

    // 手机验证码的填写校验和其它的数据填写额
    public boolean checkInfo() {
        // Checks run in order and only the first failure is toasted: empty phone, then the
        // ParameterChecker format check, then an empty code. Returns true only when all three
        // pass; the code's content and length are not checked.
        boolean status = false;
        String phoneStr = et_logbycaptcha_phone.getText().toString();
        String passStr = et_logbycaptcha_code.getText().toString();

        if (phoneStr.equals("")) {
            showToast("手机号码不能为空");
        } else if (!ParameterChecker.isPhoneNumber(phoneStr)) {
            showToast("请输入正确的手机号码");
        } else if (passStr.equals("")) {
            showToast("验证码不能为空");
        } else {
            status = true;
        }

        return status;
    }

    @Override
    public void onClick(View v) {
        // Both fields are read on every click but only the login case uses them.
        String phone = et_logbycaptcha_phone.getText().toString();
        String pass = et_logbycaptcha_code.getText().toString();
        switch (v.getId()) {
            case R.id.ib_common_bback:
                onBackPressed();
                break;
            case R.id.tv_logbycaptcha_getcode:
                // 获取验证码
                phoneNumber = et_logbycaptcha_phone.getText().toString().trim();
                // Requires exactly 11 characters after trimming and a passing ParameterChecker
                // check; a failure shows a dismissible dialog and sends nothing.
                if (phoneNumber.toString().length() != 11
                        || !ParameterChecker.isPhoneNumber(phoneNumber.toString())) {
                    // 弹出对话框提示
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.dialog_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.setMessage("请输入正确的手机号码！");
                    builder.show();
                } else {
                    // Stays disabled until the request's response or error re-enables it.
                    // stopTimer is cleared so that a stop left by an error arriving after the last
                    // countdown ended cannot cut the new countdown short on its first tick.
                    tv_logbycaptcha_getcode.setClickable(false);
                    stopTimer = 0;
                    requestCaptcha();
                }
                break;
            case R.id.btn_logbycaptcha_login:
                // Login is sent only when checkInfo passes, using the values read at the top of
                // onClick.
                if (checkInfo()) {
                    login(phone, pass);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void findViewWithId() {
        mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
        mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
        mTvAction = (TextView) findViewById(R.id.tv_common_baction);
        btn_logbycaptcha_login = (Button) findViewById(R.id.btn_logbycaptcha_login);
        tv_logbycaptcha_getcode = (TextView) findViewById(R.id.tv_logbycaptcha_getcode);
        et_logbycaptcha_phone = (EditText) findViewById(R.id.et_logbycaptcha_phone);
        et_logbycaptcha_code = (EditText) findViewById(R.id.et_logbycaptcha_code);
    }

    @Override
    public void setControlsListener() {
        // All three views route to this activity's onClick, which dispatches by view id.
        mBtnBack.setOnClickListener(this);
        btn_logbycaptcha_login.setOnClickListener(this);
        tv_logbycaptcha_getcode.setOnClickListener(this);
    }

    @Override
    public void initView() {
        // Views are bound before listeners are set and before the title and action view are
        // touched.
        findViewWithId();
        setControlsListener();
        mTvTitle.setText("验证码登录");
        mTvAction.setVisibility(View.GONE);
        showNetWorkState();
    }
}
