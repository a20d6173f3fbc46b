/*
 * Loads one points-exchange product by the "PRODUCT_ID" extra and shows its name, points price,
 * description and image. The reply stores the name, points and image id in fields and then wires
 * the exchange button. exchange opens CouponExchangeActivity for a signed-in user, or
 * LoginActivity with a class-name extra otherwise, and sends the same four product extras in both
 * cases.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.fennorio.android.R;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.RequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分商品详情，兑换按钮进入 CouponExchangeActivity
 */
public class CouponProductDetailActivity extends BaseActivity {
    /**
     * Filled by the reply and sent on by exchange, so they stay null until the reply arrives.
     */
    private String id;
    private String name;
    private String coupon;
    private String image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_product_detail);
        setUpIndicator();

        id = getIntent().getStringExtra("PRODUCT_ID");
        load();
    }

    private void load() {
        String url = "http://api.service.example/v1/goods/getgoods?id=" + id;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // All values sit under the goods key and are read before any view is set. A
                    // missing key throws, is logged, and leaves the views empty and the button
                    // without this listener.
                    JSONObject goods = response.getJSONObject("goods");
                    name = goods.getString("na");
                    coupon = goods.getString("sv");
                    image = goods.getString("mid_pic");
                    String desc = goods.getString("desc");

                    ((TextView) findViewById(R.id.name)).setText(name);
                    ((TextView) findViewById(R.id.coupon)).setText(coupon + "积分");
                    ((TextView) findViewById(R.id.desc)).setText(desc);
                    ((NetworkImageView) findViewById(R.id.image)).setImageUrl("http://api.service.example/v1/image/show?id=" + image,
                            RequestHelper.getInstance(CouponProductDetailActivity.this).getImageLoader());

                    // The listener is set only after a successful parse, so exchange reads fields
                    // filled by this reply.
                    findViewById(R.id.exchange).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exchange();
                        }
                    });
                } catch (JSONException e) {
                    Log.d(CouponProductDetailActivity.this, e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            // A failed request is ignored: no message is shown, and the button gets no listener.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        RequestHelper.getInstance(this).addToRequest(req);
    }

    private void exchange() {
        Intent intent;
        // Authenticator decides which screen opens; the extras below are added in both cases.
        if (Authenticator.getInstance(this).isAuthenticated()) {
            intent = new Intent(this, CouponExchangeActivity.class);
        } else {
            // 登录或注册成功后由它们打开兑换页，并带上这些参数
            intent = new Intent(this, LoginActivity.class);
            intent.putExtra("cls", "com.fennorio.android.CouponExchangeActivity");
        }
        // id, name, coupon and image carry the product to the next screen; image is the image id,
        // not a full address.
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        intent.putExtra("coupon", coupon);
        intent.putExtra("image", image);
        startActivity(intent);
    }
}
