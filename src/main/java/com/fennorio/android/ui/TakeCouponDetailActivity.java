/*
 * Shows one coupon, lets a signed-in user claim it, and links to the partners that accept it.
 * onCreate first shows any title and image passed by the list. load then overwrites them with the
 * server's detail and wires the partners button. take posts the claim and shows the server's
 * message in a dialog. Users not signed in go to LoginActivity instead, with this class's name
 * under "cls". The id extra is kept in a field and used by both requests.
 */
package com.fennorio.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.fennorio.android.R;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.RequestHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 卡券详情：领取卡券，查看适用商家
 */
public class TakeCouponDetailActivity extends BaseActivity {
    /**
     * Coupon id from the intent, read by load's URL and by take's POST parameters.
     */
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_coupon_detail);
        setUpIndicator();

        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        // 从卡券列表进入时先显示列表带来的标题和图片
        String title = intent.getStringExtra("title");
        // Both extras are optional; when one is null, the layout's default stays until load fills
        // it.
        if (title != null) {
            ((TextView) findViewById(R.id.name)).setText(title);
        }
        String url = intent.getStringExtra("url");
        if (url != null) {
            ((NetworkImageView) findViewById(R.id.image)).setImageUrl(url, RequestHelper.getInstance(this).getImageLoader());
        }

        findViewById(R.id.take).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in is checked on each tap, so once the user is signed in a later tap claims
                // without recreating the screen.
                if (Authenticator.getInstance(TakeCouponDetailActivity.this).isAuthenticated()) {
                    take();
                } else {
                    // 登录后回到本页
                    Intent login = new Intent(TakeCouponDetailActivity.this, LoginActivity.class);
                    login.putExtra("cls", TakeCouponDetailActivity.class.getCanonicalName());
                    startActivity(login);
                }
            }
        });

        load();
    }

    /**
     * Parsing stops at the first missing key: fields set before it keep their new text, and the
     * partners button is left without the listener set here.
     */
    private void load() {
        String url = "http://api.shop.example/v1/shop/coupondetail?id=" + id;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The values under n, m, e, d and p fill the name, amount (after the currency
                    // string), expiry, description and image; the image replaces any one shown
                    // from the list.
                    JSONObject o = response.getJSONObject("data");
                    ((TextView) findViewById(R.id.name)).setText(o.getString("n"));
                    ((TextView) findViewById(R.id.amount)).setText(getResources().getString(R.string.currency) + o.getString("m"));
                    ((TextView) findViewById(R.id.expire)).setText("有效期至：" + o.getString("e"));
                    ((TextView) findViewById(R.id.desc)).setText(o.getString("d"));
                    ((NetworkImageView) findViewById(R.id.image)).setImageUrl(o.getString("p"),
                            RequestHelper.getInstance(TakeCouponDetailActivity.this).getImageLoader());

                    // Read into final locals so the click listener can capture them; they are
                    // forwarded to PartnersActivity unchanged.
                    final String pids = o.getString("pids");
                    final String services = o.getString("services");
                    final String ruleServices = o.getString("rule_services");
                    // The listener is attached only after a successful parse, so taps made before
                    // the detail loads are not handled here.
                    findViewById(R.id.partners).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(TakeCouponDetailActivity.this, PartnersActivity.class);
                            // Key and value are the same string and are sent exactly as spelled.
                            intent.putExtra("fromtakecpupon", "fromtakecpupon");
                            intent.putExtra("mpids", pids);
                            intent.putExtra("services", services);
                            intent.putExtra("rule_services", ruleServices);
                            startActivity(intent);
                        }
                    });
                } catch (JSONException e) {
                    Log.d(TakeCouponDetailActivity.this, e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        RequestHelper.getInstance(this).addToRequest(req);
    }

    /**
     * 领取卡券，显示服务器返回的 msg
     */
    private void take() {
        // Form POST whose body comes from getParams; the response body arrives as text and is
        // parsed as JSON below.
        StringRequest req = new StringRequest(Request.Method.POST, "http://api.shop.example/v1/shop/takecoupon", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TakeCouponDetailActivity.this);
                // A body that is not JSON or has no msg falls back to a fixed failure message, so
                // the dialog always has text.
                try {
                    builder.setMessage(new JSONObject(response).getString("msg"));
                } catch (JSONException e) {
                    builder.setMessage("对不起，操作失败");
                }
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors show a toast rather than a dialog.
                showToast("领取失败，请稍后再试");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The uid is read when the request builds its body, after the click handler's
                // sign-in check.
                params.put("uid", Authenticator.getInstance(TakeCouponDetailActivity.this).getUid());
                params.put("id", id);
                return params;
            }
        };
        RequestHelper.getInstance(this).addToRequest(req);
    }
}
