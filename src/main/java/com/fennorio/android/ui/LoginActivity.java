/*
 * Signs a user in with phone number and password, then routes them according to the "cls" and
 * "refer" extras of the starting intent. onClick checks the fields and passes an encrypted
 * password to login, which posts it through RequestHelper while a progress dialog is shown. On a
 * JSON reply it marks the Authenticator as signed in and stores the returned id as "uid". It then
 * opens the page named by "cls", returns to the caller, or opens MainActivity. onBackPressed reads
 * the same extras to choose between normal back navigation and reopening MainActivity.
 */
package com.fennorio.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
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
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.ParameterChecker;
import com.fennorio.android.util.RequestHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    // 组件
    private TextView tv_login_forgetpwd, tv_login_register;

    private Button btn_login;

    /**
     * Kept in a field so the listeners and onBackPressed can dismiss it. It stays null until the
     * first login attempt, which is why code outside login checks for null.
     */
    private ProgressDialog progressDialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Registers this activity in the shared GlobalContent.ACTIVIES collection.
        GlobalContent.ACTIVIES.add(this);
        initView();

    }

    private void login(String phone, String password) {

        // The indeterminate dialog stays up until a reply, an error or a back press dismisses it.
        progressDialog = ProgressDialog.show(LoginActivity.this, "", getResources().getString(R.string.waiting), true);

        StringRequest req = new StringRequest(Request.Method.POST, "https://api.app.example/v1/user/lgxi3", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    // A body that is not a JSON object, or one without a "u" field, throws
                    // JSONException and is reported as a failed login below.
                    JSONObject o = new JSONObject(response);
                    Log.d(LoginActivity.this, o.toString());
                    Authenticator authenticator = Authenticator.getInstance(LoginActivity.this);
                    authenticator.setAuthenticated(true);
                    // The server's "u" value is stored under the "uid" key of the shared
                    // Authenticator.
                    authenticator.put("uid", o.getString("u"));
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Routing on cls works as follows. Each of the two known class names opens
                    // that page with all original extras forwarded. Any other non-null value
                    // returns to the caller, and null falls through to MainActivity.
                    String cls = getIntent().getStringExtra("cls");
                    if (cls != null && cls.equals("com.fennorio.android.CouponExchangeActivity")) {
                        Intent intent = new Intent(LoginActivity.this, CouponExchangeActivity.class);
                        intent.putExtras(getIntent().getExtras());
                        startActivity(intent);
                        finish();
                        return;
                    } else {
                        Log.d(this, cls);
                        if (cls != null && cls.equals("com.fennorio.android.ui.ServicePurchaseActivity")) {
                            Log.d(this, "cls--" + cls);
                            Intent intent = new Intent(LoginActivity.this, ServicePurchaseActivity.class);
                            intent.putExtras(getIntent().getExtras());
                            startActivity(intent);
                            finish();
                            return;
                        } else {
                            if (cls != null) {
                                // Because cls is non-null, onBackPressed takes its plain super
                                // path, which closes this page and returns to whatever started it.
                                onBackPressed();
                                return;
                            }
                        }
                    }

                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    // Tells MainActivity that it was opened right after a login.
                    intent.putExtra("refer", "login");
                    startActivity(intent);
                    finish();
                } catch (JSONException e) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(LoginActivity.this, "登录失败，用户名或密码错误", Toast.LENGTH_LONG).show();
                    return;
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Volley reports network failures and HTTP error statuses here, and they show the
                // same message as an unparseable reply.
                Toast.makeText(LoginActivity.this, "登录失败，用户名或密码错误", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("p", password);
                params.put("u", phone);
                return params;
            }
        };

        RequestHelper.getInstance(this).addToRequest(req);
    }

    @Override
    public void onBackPressed() {
        // Closes a pending login dialog before any of the navigation below.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        String cls = getIntent().getStringExtra("cls");
        // A page started with cls gets ordinary back navigation. Otherwise, refer "main" reopens
        // MainActivity and finishes this page, and any other refer value, or none, uses normal
        // back.
        if (cls != null) {
            super.onBackPressed();
        } else {
            String refer = getIntent().getStringExtra("refer");
            Log.d(this, "R: " + refer);


            if (refer != null && refer.equals("main")) {
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else super.onBackPressed();
        }

    }

    @Override
    public void onClick(View v) {
        // Both fields are read on every click, although only the login button uses them.
        EditText et_login_phone = (EditText) findViewById(R.id.et_login_phone);
        EditText et_login_password = (EditText) findViewById(R.id.et_login_password);
        String str_login_phone = et_login_phone.getText().toString();
        String str_login_password = et_login_password.getText().toString();
        switch (v.getId()) {
            case R.id.btn_login:

                if (!checkNetWork()) {
                    showToast("当前网络没有设置，请检查网络设置！");
                } else {
                    // isPhoneNumber decides whether the phone is valid. The password is only
                    // checked for null, so an empty entry is not rejected here.
                    if (ParameterChecker.isPhoneNumber(str_login_phone) && str_login_password != null) {
                        // login receives only the Authenticator.encrypt result, never the typed
                        // text.
                        str_login_password = Authenticator.encrypt(str_login_password);
                        login(str_login_phone, str_login_password);
                    } else {
                        Toast.makeText(LoginActivity.this, "请输入正确的手机号和密码", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.tv_login_register:
                Intent intent_tv_login_register = new Intent(LoginActivity.this, RegisterActivity.class);
                // Forwards every extra, including cls and refer, so both reach the registration
                // page.
                intent_tv_login_register.putExtras(getIntent().getExtras());
                startActivity(intent_tv_login_register);
                break;
            case R.id.tv_login_forgetpwd:
                Intent intent_tv_login_forgetpwd = new Intent(LoginActivity.this, LoginWithCaptchaActivity.class);
                String refer = getIntent().getStringExtra("refer");
                Log.d(this, "next: " + refer);
                // Only refer is passed on, so cls is dropped on this path.
                intent_tv_login_forgetpwd.putExtra("refer", refer);
                startActivity(intent_tv_login_forgetpwd);
                break;
            case R.id.ib_common_bback:
                LoginActivity.this.onBackPressed();
                break;
        }

    }

    @Override
    public void findViewWithId() {
        // mBtnBack and mTvTitle are inherited fields. Unlike other screens, no action view is
        // bound here.
        mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
        mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
        tv_login_forgetpwd = (TextView) findViewById(R.id.tv_login_forgetpwd);
        tv_login_register = (TextView) findViewById(R.id.tv_login_register);
        btn_login = (Button) findViewById(R.id.btn_login);

    }

    @Override
    public void setControlsListener() {
        // One listener serves all four views, and onClick tells them apart by view id.
        mBtnBack.setOnClickListener(this);
        tv_login_register.setOnClickListener(this);
        tv_login_forgetpwd.setOnClickListener(this);
        btn_login.setOnClickListener(this);
    }

    @Override
    public void initView() {
        // Views must be bound before setControlsListener attaches listeners to them.
        findViewWithId();
        setControlsListener();
        mTvTitle.setText("登录");
        // This is only a warning on entry; the login button checks the network again before
        // sending.
        if (!checkNetWork()) {
            showToast("当前网络没有设置，请检查网络设置！");
        }

    }
}
