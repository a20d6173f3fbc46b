/*
 * Shows one event's title, prices, sign-up count, description and image, first from the launching
 * intent's extras and then from the detail request. onCreate fills in the intent values, disables
 * sign-up and calls load. The reply overwrites the title and prices, stores allow_child and
 * limit_type, and only then enables the sign-up button. That button passes those values, with the
 * id and title, to ActivityRegistrationActivity. showPrices and formatPrice render the initial and
 * the loaded prices the same way.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.fennorio.android.R;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.RequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity (event). Started with "ACTIVITY_ID"; ActivitiesActivity also sends "price",
 * "normalPrice" and "title", which are shown until the detail arrives.
 */
public class ActivityDetailActivity extends BaseActivity {

    private String activityId;
    private String title;
    /**
     * Defaults that apply only until the detail arrives. The sign-up button stays disabled until
     * both are replaced, so registration gets the server's values.
     */
    private int allowChild = 0;
    private int limitType = 1;

    private TextView titleView;
    private TextView priceView;
    private TextView normalPriceView;
    private TextView registeredView;
    private TextView descView;
    private NetworkImageView imageView;
    private View signUpButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_detail);
        setUpIndicator();

        titleView = (TextView) findViewById(R.id.activity_title);
        priceView = (TextView) findViewById(R.id.price);
        normalPriceView = (TextView) findViewById(R.id.normal_price);
        registeredView = (TextView) findViewById(R.id.registered_count);
        descView = (TextView) findViewById(R.id.desc);
        imageView = (NetworkImageView) findViewById(R.id.activity_image);
        signUpButton = findViewById(R.id.sign_up);

        Intent intent = getIntent();
        activityId = intent.getStringExtra("ACTIVITY_ID");
        title = intent.getStringExtra("title");
        titleView.setText(title);
        // Either price extra may be missing; showPrices leaves its view untouched for a null
        // string.
        showPrices(intent.getStringExtra("price"), intent.getStringExtra("normalPrice"));

        signUpButton.setEnabled(false);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent registration = new Intent(ActivityDetailActivity.this, ActivityRegistrationActivity.class);
                registration.putExtra("ACTIVITY_ID", activityId);
                registration.putExtra("activityName", title);
                registration.putExtra("allow_child", allowChild);
                registration.putExtra("mLimit_type", limitType);
                startActivity(registration);
            }
        });

        findViewById(R.id.partners).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent partners = new Intent(ActivityDetailActivity.this, ActPartnersActivity.class);
                partners.putExtra("activityId", activityId);
                startActivity(partners);
            }
        });

        // The progress dialog is closed by dismissProgress in both the success and the error
        // listener.
        showProgress();
        load();
    }

    private void load() {
        String url = "http://api.service.example/v1/activity/detail?id=" + activityId;
        Log.d(this, url);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dismissProgress();
                try {
                    JSONObject o = response.getJSONObject("data");
                    // The server's title replaces the one from the intent, so a later sign-up
                    // sends the loaded name.
                    title = o.getString("t");
                    titleView.setText(title);
                    // p goes to the current price and sp to the original price; either may be a
                    // value below 1, which formatPrice renders with "折".
                    showPrices(o.getString("p"), o.getString("sp"));
                    int count = o.getInt("m");
                    // A count of 0 clears the line instead of showing a zero count.
                    registeredView.setText(count > 0 ? count + "人已报名" : "");
                    descView.setText(o.getString("d"));
                    imageView.setImageUrl("http://api.service.example/v1/image/show?id=" + o.getString("i"),
                            RequestHelper.getInstance(ActivityDetailActivity.this).getImageLoader());
                    allowChild = o.getInt("allow_child");
                    limitType = o.getInt("limit_type");
                    signUpButton.setEnabled(true);
                } catch (JSONException | NumberFormatException e) {
                    // A missing key, or a price string that is not a number, stops parsing at that
                    // point. Fields set before it stay shown and the sign-up button stays
                    // disabled.
                    Log.d(this, e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();
                showToast(getResources().getString(R.string.connect_network_fail));
            }
        });
        RequestHelper.getInstance(this).addToRequest(req);
    }

    private void dismissProgress() {
        // Guards against a dialog that was never shown or is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showPrices(String price, String normalPrice) {
        if (price != null) {
            String text = formatPrice(Float.parseFloat(price));
            // The "现价" prefix is added only when the text is not the free label.
            priceView.setText(text.contains("免费") ? text : "现价" + text);
        }
        if (normalPrice != null) {
            String text = formatPrice(Float.parseFloat(normalPrice));
            // A free original price is not struck through; only a real amount is.
            if (!text.contains("免费")) {
                normalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            }
            normalPriceView.setText(text);
        }
    }

    private String formatPrice(float price) {
        // Examples: 0 gives "免费", 0.8 gives "0.8折" and 25 gives "￥25.0", because a float always
        // prints with a decimal part.
        if (price == 0) {
            return "免费";
        } else if (price < 1) {
            return price + "折";
        }
        return "￥" + price;
    }
}
