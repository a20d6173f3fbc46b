/*
 * Shows a form for adding a shipping address and posts the receiver, address, postcode and phone
 * together with the user's uid, then reports the outcome in a dialog. onClick disables the submit
 * button before calling submit, and each outcome re-enables it: incomplete fields, a bad phone,
 * success, server refusal, unparseable reply or network error. After a successful save,
 * isManaShipAddre, read from the Intent in initView, decides whether the screen just closes or
 * also opens ManageShipAddActivity and finishes the instance held in GlobalContent.MSHIPADDRESS.
 */
package com.fennorio.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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

public class AddShipLocationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Form inputs; only the postcode may be left empty when submitting.
     */
    private EditText et_adshipaddre_receiver, et_adshipaddre_location,et_adshipaddre_post_code, et_adshipaddre_phone;

    private Button btn_addshipadre_submit;

    /**
     * Assigned only in the success dialog's button handler, just before any navigation.
     */
    private Intent intent;

    /**
     * True when opened from address management; set from the Intent extra and used to choose the
     * screen shown after saving.
     */
    private boolean isManaShipAddre = false;
    private boolean isShipAddre = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ship_location);
        initView();
    }

    /**
     * Receiver, address and phone must be non-empty, checked without trimming, before the phone
     * format is tested; the postcode is sent as entered, even if empty.
     */
    private void submit() {
        // Held in finals so the request's getParams can read them later.
        final String receiverName = et_adshipaddre_receiver.getText().toString();
        final String address = et_adshipaddre_location.getText().toString();
        final String post_code = et_adshipaddre_post_code.getText().toString();
        final String contactPhone = et_adshipaddre_phone.getText().toString();

        if (!TextUtils.isEmpty(receiverName) && !TextUtils.isEmpty(address)
                && !TextUtils.isEmpty(contactPhone)) {
            if (!ParameterChecker.isPhoneNumber(contactPhone)) {
                btn_addshipadre_submit.setEnabled(true);
                Toast.makeText(this, "请输入正确格式的手机号码", Toast.LENGTH_SHORT).show();
            } else {
                // Queued only after the phone passes ParameterChecker; the button stays disabled
                // until a listener below re-enables it.
                StringRequest req = new StringRequest(Request.Method.POST, "https://api.service-host.example/v1/user/putaddress",
                        new Response.Listener<String>() {

                            public void onResponse(String ss) {
                                Log.d(AddShipLocationActivity.this, ss);
                                try {
                                    JSONObject object = new JSONObject(ss);
                                    
                                    // Checking has first means a reply without result counts as a
                                    // refusal and shows the failure dialog rather than hitting the
                                    // catch.
                                    if (object.has("result")
                                            && object.getBoolean("result")) {
                                        btn_addshipadre_submit.setEnabled(true);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(AddShipLocationActivity.this);
                                        builder.setMessage(R.string.address_add_success);
                                        builder.setCancelable(true);
                                        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        intent = new Intent();
                                                        // Without the management flag the screen only
                                                        // closes. With it, a new ManageShipAddActivity
                                                        // starts, this screen finishes, and the instance in
                                                        // GlobalContent.MSHIPADDRESS is finished as well
                                                        // when one is stored.
                                                        if (!isManaShipAddre) {
                                                            finish();
                                                        } else {
                                                            intent.setClass(AddShipLocationActivity.this, ManageShipAddActivity.class);
                                                            startActivity(intent);
                                                            finish();
                                                            if (GlobalContent.MSHIPADDRESS != null) {
                                                                GlobalContent.MSHIPADDRESS.finish();
                                                            }
                                                        }
                                                        dialog.dismiss();
                                                    }
                                                });
                                        builder.show();
                                    } else {
                                        btn_addshipadre_submit.setEnabled(true);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(AddShipLocationActivity.this);
                                        builder.setMessage(R.string.address_add_fail);
                                        builder.setCancelable(true);
                                        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        builder.show();
                                    }
                                } catch (JSONException e) {
                                    // An unparseable reply is only logged and the button
                                    // re-enabled; no dialog appears.
                                    Log.d(AddShipLocationActivity.this, e.getMessage());
                                    btn_addshipadre_submit.setEnabled(true);
                                }
                            }
                        }, new Response.ErrorListener() {

                            public void onErrorResponse(VolleyError error) {
                                // Network errors show nothing to the user; they only log and make
                                // the button usable again.
                                Log.d(this, error.toString());
                                btn_addshipadre_submit.setEnabled(true);
                            }
                        }) {

                    // uid is read from Authenticator when the body is built, not when the user
                    // taps submit.
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("uid", Authenticator.getInstance(AddShipLocationActivity.this).getUid());
                        map.put("name", receiverName);
                        map.put("address", address);
                        map.put("post_code", post_code);
                        map.put("phone", contactPhone);
                        return map;
                    }
                };
                RequestHelper.getInstance(this).addToRequest(req);
            }
        } else {
            // 地址信息不完整
            btn_addshipadre_submit.setEnabled(true);
            // The dialog offers only an OK button that closes it, so the user can correct the form
            // and tap submit again.
            AlertDialog.Builder builder = new AlertDialog.Builder(AddShipLocationActivity.this);
            builder.setMessage(R.string.address_error);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ib_common_bback:
            onBackPressed();
            break;
        case R.id.btn_addshipadre_submit:
            // Disabling first blocks repeated taps while a request is pending; every path through
            // submit re-enables the button.
            if (btn_addshipadre_submit.isEnabled()) {
                btn_addshipadre_submit.setEnabled(false);
            }
            submit();
            break;
        }
    }

    @Override
    public void findViewWithId() {
        mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
        mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
        mTvAction = (TextView) findViewById(R.id.tv_common_baction);
        btn_addshipadre_submit = (Button) findViewById(R.id.btn_addshipadre_submit);

        et_adshipaddre_receiver = (EditText) findViewById(R.id.et_adshipaddre_receive);
        et_adshipaddre_post_code = (EditText) findViewById(R.id.et_adshipaddre_post_code);
        et_adshipaddre_location = (EditText) findViewById(R.id.et_adshipaddre_location);
        et_adshipaddre_phone = (EditText) findViewById(R.id.et_adshipaddre_phone);
    }

    @Override
    public void setControlsListener() {
        mBtnBack.setOnClickListener(this);
        btn_addshipadre_submit.setOnClickListener(this);
    }

    @Override
    public void initView() {
        findViewWithId();
        setControlsListener();

        mTvAction.setVisibility(View.GONE);
        mTvTitle.setText("添加收货地址");
        
        showNetWorkState();
        // Defaults to false, so callers that omit the extra get the plain close-after-save
        // behavior.
        isManaShipAddre = getIntent().getBooleanExtra("isManaShipAddre", false);
    }
}
