/*
 * Sends the text typed on the feedback screen to a remote endpoint with Volley and reports the
 * outcome. The submit button runs a network check and then submit, which queues a POST carrying
 * the text as "f" and the user id as "u". One FeedbackResponseProcessor instance serves as both
 * the success and the error listener for every request. A true "result" in the reply shows a
 * thank-you dialog whose confirm button closes the screen, and a false one shows a failure toast.
 */
package com.fennorio.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.RequestHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_feedback_text;
    private Button btn_feedback_submit;
    private RequestHelper requestHelper;
    /**
     * Created with the activity and reused by every submission.
     */
    private final FeedbackResponseProcessor processor = new FeedbackResponseProcessor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initView();
        // Assigned after the listeners are wired. submit only runs from a later click, by which
        // point this field is set.
        requestHelper = RequestHelper.getInstance(this);
    }

    private void submit() {
        // The user id is read once per submission, when the request is built.
        final String uid = Authenticator.getInstance(this).getUid();
        StringRequest req = new StringRequest(Request.Method.POST,
                "http://api.carcare.example/v1/feedback/post", processor, processor) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("f", et_feedback_text.getText().toString());
                params.put("u", uid);
                return params;
            }
        };
        requestHelper.addToRequest(req);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_feedback_submit:
                // Without a network no request is queued, only a toast is shown.
                if (!checkNetWork()) {
                    showToast("当前网络没有设置，请检查网络设置！");
                } else {
                    submit();
                }
                break;
            case R.id.ib_common_bback:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void findViewWithId() {
        mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
        mTvAction = (TextView) findViewById(R.id.tv_common_baction);
        mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
        btn_feedback_submit = (Button) findViewById(R.id.btn_feedback_submit);
        et_feedback_text = (EditText) findViewById(R.id.et_feedback_text);
    }

    @Override
    public void setControlsListener() {
        mBtnBack.setOnClickListener(this);
        btn_feedback_submit.setOnClickListener(this);
    }

    @Override
    public void initView() {
        findViewWithId();
        setControlsListener();
        mTvTitle.setText("我的意见");
        // This screen hides the shared header's action text.
        mTvAction.setVisibility(View.GONE);
    }

    private class FeedbackResponseProcessor implements Response.ErrorListener,
            Response.Listener<String> {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Every Volley error, whether a timeout or a server error, shows the same
            // connection-failure toast.
            showToast(getString(R.string.connect_network_fail));
        }

        @Override
        public void onResponse(String response) {
            // The reply must be a JSON object with a boolean "result"; unparsable text or a
            // missing key throws JSONException, which the catch below handles.
            Log.d(this, response.toString());
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getBoolean("result")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
                    // The dialog is cancelable, so dismissing it outside the button leaves the
                    // screen open; only the confirm button finishes the activity.
                    builder.setCancelable(true);
                    builder.setMessage("感谢您的宝贵意见，我们将尽快完善！");
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            FeedbackActivity.this.finish();
                        }
                    });
                    builder.show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.feedback_submit_fail, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {

            }
        }
    }
}
