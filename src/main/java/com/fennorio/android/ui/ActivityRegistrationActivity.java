/*
 * Collects a registrant's name, phone and party size for one activity, checks them, and posts the
 * whole party as a JSON array of members. onCreate calls initView, which reads the activity id,
 * name, child permission and limit type from the launching Intent and prefills name and phone from
 * Authenticator. Only after that does onCreate relabel the count field and hide the children row,
 * so it relies on initView having set mLimit_type and allow_child. Tapping the register button
 * runs doRegistration. The server reply then opens a payment or confirmation dialog, or fills the
 * reusable error dialog built in onCreate.
 */
package com.fennorio.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fennorio.android.R;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.ParameterChecker;
import com.fennorio.android.util.RequestHelper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRegistrationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Notice checkbox; onClick keeps it checked and opens the notice screen on each tap.
     */
    private CheckBox cb_actregi_notice;
    private Button btn_actregi_regis;
    private EditText et_actregi_name;
    private EditText et_actregi_phone;
    private EditText et_actregi_adultnum;
    private EditText et_actregi_childnum;
    private LinearLayout childrenCounter;
    private TextView tv_actregi_title;

    /**
     * Codes sent in each member's type field; the registrant and every adult companion use
     * TYPE_ADULT.
     */
    private static final int TYPE_CHILDREN = 1;
    private static final int TYPE_ADULT = 2;
    /**
     * Sent as the apd form parameter with every registration request.
     */
    private static final String APP_ID = "com.fennorio.android";

    /**
     * Error dialog inflated once in onCreate; setDialogTitle and setDialogContent write into
     * dialogView before it is shown again.
     */
    private AlertDialog dialog;
    private View dialogView;
    private String activityId;

    private ProgressDialog progressDialog;
    private String activityName;
    /**
     * Nonzero when the launching Intent allows children; 0 hides the children row and makes
     * doRegistration skip the child count entirely.
     */
    private int allow_child = 0;
    /**
     * Limit type from the Intent, defaulting to 1: 1 labels the count field as adults, any other
     * value labels it as vehicles.
     */
    private int mLimit_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        initView();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Inflated with a null parent because the builder, not a layout, owns the view.
        dialogView = getLayoutInflater().inflate(R.layout.registration_dialog, null);
        builder.setView(dialogView);
        dialog = builder.create();
        // 根据后台参数限制设置
        if (mLimit_type == 1) {// 按人数限制 (默认)
            tv_actregi_title.setText("报名成人总数");
        } else { // 按车辆限制
            tv_actregi_title.setText("报名车辆总数");
        }
        if (allow_child == 0) {// 此活动不允许报名儿童
            childrenCounter.setVisibility(View.GONE);
        }
        // The confirm button in the custom layout only closes the dialog; no other action follows.
        dialogView.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogDimiss();
            }
        });
    }

    private void displayError(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Validates the form, builds the member array and queues the POST. Checks stop at the first
     * failure with a toast: empty name, empty phone, a phone that ParameterChecker rejects, then
     * an adult count that is not an integer in 1..999.
     */
    private void doRegistration() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard first so the toasts and dialogs that follow are not covered.
        imm.hideSoftInputFromWindow(btn_actregi_regis.getWindowToken(), 0);
        String name = et_actregi_name.getText().toString().trim();
        String phone = et_actregi_phone.getText().toString().trim();
        String adultCount = et_actregi_adultnum.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "您的昵称不能为空", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
        } else if (!ParameterChecker.isPhoneNumber(phone)) {
            Toast.makeText(this, "请输入正确格式的手机号码", Toast.LENGTH_SHORT).show();
        } else {
            int adults;
            try {
                // Empty or non-numeric text makes valueOf throw, and the catch below shows the
                // same error toast as an out-of-range value.
                int acount = Integer.valueOf(adultCount);
                if (acount <= 0 || acount > 999) {
                    Toast.makeText(this, "请输入正确的数目", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The registrant is already one adult, so only the rest become companion entries:
                // entering 3 gives adults = 2, entering 1 gives 0.
                adults = Integer.parseInt(adultCount) - 1;
                Log.d(this, adultCount);
                if (adults < 0) {
                    adults = 0;
                }
            } catch (Exception e1) {
                displayError("请输入正确的数目");
                return;
            }
            int childrens = 0;
            // When children are allowed the child field must also hold 1..999; an empty field or 0
            // stops registration with the error toast.
            if (allow_child != 0) {
                try {
                    String childCount = et_actregi_childnum.getText().toString();
                    int ccount = Integer.valueOf(childCount);
                    if (ccount <= 0 || ccount > 999) {
                        Toast.makeText(this, "请输入正确的数目", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    childrens = Integer.parseInt(childCount);
                    if (childrens <= 0)
                        childrens = 0;
                } catch (Exception e1) {
                    displayError("请输入正确的数目");
                    return;
                }
            }

            // The registrant is always the first array element, carrying the real name and phone,
            // an empty reserve field and the adult type.
            Map<String, String> firstUser = new HashMap<String, String>();
            firstUser.put("name", name);
            firstUser.put("phone", phone);
            firstUser.put("reserve", "");
            firstUser.put("type", TYPE_ADULT + "");

            JSONArray array = new JSONArray();
            array.put(new JSONObject(firstUser));

            // Companions follow, adults before children. Example: adult count 3 and child count 2
            // give five elements: the registrant, two encoded adult placeholders, then two encoded
            // child placeholders.
            List<Map<String, String>> params = createData(adults, TYPE_ADULT);
            params.addAll(createData(childrens, TYPE_CHILDREN));
            for (int i = 0; i < params.size(); i++) {
                array.put(new JSONObject(params.get(i)));
            }

            // Indeterminate, cancelable progress dialog; both the success and error listeners
            // dismiss it.
            progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.waiting), true);
            progressDialog.setCancelable(true);
            // Held in finals so the anonymous request's getParams can read them when the request
            // body is built.
            final String values = array.toString();
            final String id = activityId;
            StringRequest req = new StringRequest(Request.Method.POST, "https://api.service-host.example/v1/activity/members",
                    new Response.Listener<String>() {

                        public void onResponse(String response) {
                            progressDialog.dismiss();
                            try {
                                JSONObject object = new JSONObject(response);
                                Log.d(this, object.toString());
                                // A true result leads to a success dialog, and a false one fills
                                // the shared error dialog with the server's msg.
                                Boolean result = object.getBoolean("result");
                                if (result) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityRegistrationActivity.this);
                                    builder.setCancelable(true);
                                    int fee = object.getInt("fee");
                                    int balance = object.getInt("balance");
                                    String msg = object.getString("msg");
                                    boolean paymentable = object.getBoolean("paymentable");
                                    if (paymentable) {// 需要支付
                                        String orderId = object.getString("orderid");
                                        final String orderAmount = object.getString("fee");
                                        // The shown total is fee plus balance: fee 50 and balance
                                        // 150 display a total of 200, with 50 paid now as the
                                        // deposit and 150 on site.
                                        builder.setMessage(msg + "\n\n本活动总金额" + (fee + balance) + " 元，需付定金" + fee
                                                + " 元。，剩余" + balance + "元现场支付，马上去支付吗？");
                                        builder.setPositiveButton("马上支付", new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        Intent intent = new Intent(ActivityRegistrationActivity.this,
                                                                PaymentActivity.class);
                                                        // PaymentActivity receives the order id, a label
                                                        // built from activityName, the fee as text and
                                                        // orderType 1.
                                                        intent.putExtra("orderId", orderId);
                                                        intent.putExtra("orderName", "活动 \"" + activityName + "\" 线上支付金额");
                                                        intent.putExtra("orderAmount", orderAmount);
                                                        intent.putExtra("orderType", 1);
                                                        startActivity(intent);
                                                    }
                                                }).setNegativeButton("稍后支付", new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Choosing to pay later closes the dialog and leaves
                                                        // this screen through onBackPressed.
                                                        dialog.dismiss();
                                                        onBackPressed();
                                                    }
                                                });
                                    } else {
                                        builder.setMessage(msg);
                                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Without payment, confirming likewise returns to
                                                // the previous screen.
                                                onBackPressed();
                                            }
                                        });
                                    }

                                    Log.d(ActivityRegistrationActivity.this, object.toString());
                                    builder.show();
                                } else {
                                    // Failure reuses the dialog from onCreate, with a fixed title
                                    // and the server's msg as its body.
                                    setDialogTitle("报名失败");
                                    setDialogContent(object.getString("msg"));
                                    dialog.show();
                                }
                            } catch (JSONException e) {
                            } catch (Exception e) {
                            }
                        }
                    }, new Response.ErrorListener() {

                        // Network or HTTP failures only dismiss the progress dialog and show the
                        // connection-failure toast; the form keeps its input for another try.
                        public void onErrorResponse(VolleyError error) {
                            Log.d(this, error.toString());
                            progressDialog.dismiss();
                            Toast.makeText(ActivityRegistrationActivity.this, R.string.connect_network_fail, Toast.LENGTH_SHORT).show();
                        }
                    }) {

                // Form fields of the POST: v holds the member JSON array, a the activity id, dvd
                // the device ANDROID_ID, apd APP_ID and cid the value returned by getCityId().
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Log.d(ActivityRegistrationActivity.this, values);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("v", values);
                    map.put("a", id);
                    String m_androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    map.put("dvd", m_androidId);
                    map.put("apd", APP_ID);
                    map.put("cid", getCityId());
                    return map;
                }
            };
            // The request goes through RequestHelper's shared instance, and the listeners above
            // handle the reply.
            RequestHelper.getInstance(this).addToRequest(req);
        }
    }

    /**
     * Builds count placeholder members of one type, named with a prefix plus a 1-based index,
     * using 亲友 for adults and 儿童 for anything else. Count 0 gives an empty list. Returns a mutable
     * LinkedList so doRegistration can append the child entries to the adult list.
     */
    private List<Map<String, String>> createData(int count, int type) {
        List<Map<String, String>> list = new LinkedList<Map<String, String>>();

        String name;
        if (type == TYPE_ADULT) {
            name = "亲友";
        } else {
            name = "儿童";
        }

        for (int i = 0; i < count; i++) {
            Map<String, String> map = new HashMap<String, String>();
            String v = name + (i + 1);
            try {
                // Names are URL-encoded as UTF-8 inside the JSON; if encoding throws, the
                // unencoded name is kept.
                v = URLEncoder.encode(v, "utf-8");
            } catch (Exception e) {
            }
            map.put("name", v);
            map.put("type", type + "");
            list.add(map);
        }
        Log.d(this, list.toString());
        return list;

    }

    @Override
    public void findViewWithId() {
        mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
        mTvAction = (TextView) findViewById(R.id.tv_common_baction);
        mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
        cb_actregi_notice = (CheckBox) findViewById(R.id.cb_actregi_notice);
        btn_actregi_regis = (Button) findViewById(R.id.btn_actregi_regis);

        et_actregi_name = (EditText) findViewById(R.id.et_actregi_name);
        et_actregi_phone = (EditText) findViewById(R.id.et_actregi_phone);
        et_actregi_adultnum = (EditText) findViewById(R.id.et_actregi_adultnum);
        et_actregi_childnum = (EditText) findViewById(R.id.et_actregi_childnum);

        tv_actregi_title = (TextView) findViewById(R.id.tv_actregi_title);
        childrenCounter = (LinearLayout) findViewById(R.id.childrenCounter);
    }

    @Override
    public void setControlsListener() {
        // Only the back button, the notice checkbox and the register button are wired; onClick
        // dispatches on their ids.
        mBtnBack.setOnClickListener(this);
        cb_actregi_notice.setOnClickListener(this);
        btn_actregi_regis.setOnClickListener(this);
    }

    @Override
    public void initView() {
        Authenticator authenticator = Authenticator.getInstance(this);
        if (!authenticator.isAuthenticated()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("cls", this.getClass().getCanonicalName());
            startActivity(intent);
            finish();
        }
        findViewWithId();
        setControlsListener();
        mTvTitle.setText("报名");
        mTvAction.setVisibility(View.GONE);

        Bundle bundle = getIntent().getExtras();
        // The launching Intent must carry extras with ACTIVITY_ID; without a Bundle, getString
        // throws a NullPointerException. The id is later sent as the a parameter.
        activityId = bundle.getString("ACTIVITY_ID");

        activityName = getIntent().getStringExtra("activityName");
        allow_child = getIntent().getIntExtra("allow_child", 0);
        mLimit_type = getIntent().getIntExtra("mLimit_type", 1);

        // Prefills from the stored account values, falling back to empty text, so most users only
        // enter counts.
        et_actregi_phone.setText(authenticator.get("phone", ""));
        et_actregi_name.setText(authenticator.get("name", ""));
        et_actregi_adultnum.requestFocus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_common_bback:
                onBackPressed();
                break;
            // A click that clears the checkbox sets it back, so it stays checked, and the notice
            // screen opens on every click.
            case R.id.cb_actregi_notice:
                if (!cb_actregi_notice.isChecked()) {
                    cb_actregi_notice.setChecked(true);
                }
                Intent intent = new Intent(this, ActivityNoticeActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_actregi_regis:
                doRegistration();
                break;
        }

    }

    /**
     * Writes the body text of the shared dialog; call it before dialog.show().
     */
    public void setDialogContent(String msg) {
        TextView c = ((TextView) dialogView.findViewById(R.id.content));
        c.setText(msg);
    }

    /**
     * Writes the title of the shared dialog; call it before dialog.show().
     */
    public void setDialogTitle(String msg) {
        TextView t = ((TextView) dialogView.findViewById(R.id.title));
        t.setText(msg);
    }

    /**
     * Does nothing unless the dialog is showing; otherwise it cancels the dialog, then dismisses
     * it.
     */
    public void dialogDimiss() {
        if (dialog.isShowing()) {
            dialog.cancel();
            dialog.dismiss();
        }
    }
}
