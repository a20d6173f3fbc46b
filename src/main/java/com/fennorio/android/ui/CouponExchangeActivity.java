/*
 * Shows one exchangeable item from intent extras (id, name, coupon cost, image id) and redeems it
 * when the hammer is tapped. Each tap plays the hammer and egg frame animations for one second and
 * sends a GET exchange request with the city id, the item id as gid and the user id. The server's
 * "msg", or a fixed failure text when it is missing, is shown in a dialog, and a network error
 * shows a toast. uid and cid are read once in onCreate and reused for every request.
 */
package com.fennorio.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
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

public class CouponExchangeActivity extends BaseActivity {
    private ImageView hammer;
    private ImageView egg;
    private AnimationDrawable eggAnimationDrawable;
    private AnimationDrawable hammerAnimationDrawable;
    private String uid;
    private String cid;
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_exchange);

        uid = Authenticator.getInstance(this).getUid();
        cid = getCityId();

        Intent intent = getIntent();

        id = intent.getStringExtra("id");
        String name = intent.getStringExtra("name");
        String coupon = intent.getStringExtra("coupon");
        String image = intent.getStringExtra("image");

        findViewById(R.id.up_indicator).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        hammer = (ImageView) findViewById(R.id.hammer);
        egg = (ImageView) findViewById(R.id.egg);

        hammer.setImageResource(R.drawable.hammer_anim);
        egg.setImageResource(R.drawable.egg_anim);
        // getDrawable returns the animation-list drawables set just above, so these casts hold
        // only while those resources stay animation lists and only after setImageResource has run.
        eggAnimationDrawable = (AnimationDrawable) egg.getDrawable();
        hammerAnimationDrawable = (AnimationDrawable) hammer.getDrawable();

        hammer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(CouponExchangeActivity.this, "start");
                hammerAnimationDrawable.start();
                eggAnimationDrawable.start();

                // Each tap sends a new request and opens a new progress dialog; nothing blocks
                // repeated taps.
                exchange();

                // The animations stop after a fixed 1000 ms, whenever the request finishes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        eggAnimationDrawable.stop();
                        hammerAnimationDrawable.stop();
                    }
                }, 1000);
            }
        });

        ((TextView) findViewById(R.id.name)).setText(name);
        ((TextView) findViewById(R.id.coupon)).setText("消耗积分：" + coupon);
        ((NetworkImageView) findViewById(R.id.image)).setImageUrl("http://api.service.example/v1/image/show?id=" + image, RequestHelper.getInstance(this).getImageLoader());
    }

    private void exchange() {
        String url = "https://api.service.example/v1/goods/exchange";
        url += "?cid=" + cid + "&gid=" + id + "&uid=" + uid;

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(true);
        dialog.setMessage("积分兑换中");
        dialog.show();

        // With a null body and Method.GET, the parameters travel only in the query string.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(CouponExchangeActivity.this);
                try {
                    builder.setMessage(response.getString("msg"));
                } catch (JSONException e) {
                    builder.setMessage("对不起，操作失败");
                }
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The reply may arrive after the user has left, and showing a dialog on a
                // finishing activity would fail, so the dialog is skipped then.
                if (!isFinishing()) {
                    builder.show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                showToast(getString(R.string.connect_network_fail));
            }
        });

        // The request runs on the queue held by RequestHelper, and the listeners above are called
        // back on the main thread.
        RequestHelper.getInstance(this).addToRequest(req);
    }
}
