/*
 * Builds the personal-center tab: most rows open another screen, and the nickname, score and
 * balance labels are filled by two requests sent on every resume. The wallet response also caches
 * score and balance in fields, and the score and balance rows pass those as extras. Until the
 * first wallet response parses, those rows pass empty strings. The car row returns a brand and
 * series through onActivityResult under PICK_CAR and only updates a label. Every callback finds
 * its labels through view, so none can run before onCreateView has inflated it.
 */
package com.fennorio.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fennorio.android.R;
import com.fennorio.android.base.BaseFragment;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.RequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心：昵称、积分、余额，以及进入用户自己各页面的入口
 */
public class MineFragment extends BaseFragment {
    /**
     * Request code that tags the car pick so onActivityResult can tell its result apart from
     * others.
     */
    private static final int PICK_CAR = 1;

    /**
     * Root inflated in onCreateView; bindRow, both response listeners and onActivityResult look up
     * their labels through it.
     */
    private View view;
    /**
     * Score and balance hold the last strings read from the wallet response; they start empty and
     * change only when a parse reaches them.
     */
    private String score = "";
    private String balance = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_mine, container, false);

        // Each call wires one row to start its screen with no extras; the listener captures the
        // class, so these rows need no later updates.
        bindRow(R.id.mine_profile, UserInformationActivity.class);
        bindRow(R.id.mine_coupons, OnLineCouponsActivity.class);
        bindRow(R.id.mine_service_orders, ServiceOrdersActivity.class);
        bindRow(R.id.mine_product_orders, ProductOrdersActivity.class);
        bindRow(R.id.mine_act_orders, ActOrdersActivity.class);
        bindRow(R.id.mine_comments, CommentListActivity.class);
        bindRow(R.id.mine_addresses, ManageShipAddActivity.class);
        bindRow(R.id.mine_cart, CartActivity.class);
        bindRow(R.id.mine_news, NewsListActivity.class);
        bindRow(R.id.mine_feedback, FeedbackActivity.class);

        // The balance and score rows are wired separately because they forward the cached value,
        // read when clicked rather than when bound.
        view.findViewById(R.id.mine_balance_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, BalanceActivity.class);
                intent.putExtra("balance", balance);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.mine_score_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ScoreActivity.class);
                intent.putExtra("score", score);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.mine_car).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CarBrandsActivity.class);
                // Started for a result so the chosen brand and series come back to
                // onActivityResult under PICK_CAR.
                startActivityForResult(intent, PICK_CAR);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 从资料页等返回时刷新
        loadProfile();
        // The two requests are independent and may finish in either order; each touches only its
        // own labels.
        loadWallet();
    }

    /**
     * id must name a view inside view, so this only works after inflation in onCreateView.
     */
    private void bindRow(int id, final Class<?> cls) {
        view.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, cls));
            }
        });
    }

    /**
     * 个人资料，同 UserInformationActivity
     */
    private void loadProfile() {
        // The uid from Authenticator goes in the id query parameter; the nickname label changes
        // only when the response's result flag is true.
        String url = "http://api.carservice.example/v1/user/profile?id=" + Authenticator.getInstance(mContext).getUid();
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("result")) {
                        ((TextView) view.findViewById(R.id.mine_nickname)).setText(response.getString("nickname"));
                    }
                } catch (JSONException e) {
                    // A missing or mistyped field is logged and leaves the nickname label
                    // unchanged.
                    Log.d(this, e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Queued through the shared RequestHelper; network errors reach the empty listener above
        // and change nothing.
        RequestHelper.getInstance(mContext).addToRequest(req);
    }

    /**
     * 钱包：积分和余额，同 CouponStoreFragment
     */
    private void loadWallet() {
        // The uid is sent under the query parameter u here, a different name from the profile
        // request's id.
        String url = "http://api.service.example/v1/user/wallet?u=" + Authenticator.getInstance(mContext).getUid();
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    // Score is cached and shown before balance is read; if balance is missing, the
                    // new score stays while balance keeps its previous value.
                    score = data.getString("score");
                    ((TextView) view.findViewById(R.id.mine_score)).setText(score);
                    balance = data.getString("balance");
                    ((TextView) view.findViewById(R.id.mine_balance)).setText(balance);
                } catch (JSONException e) {
                    Log.d(this, e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        RequestHelper.getInstance(mContext).addToRequest(req);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data can be null when the picker closes without an intent, so it is checked; brand "A"
        // with series "B" shows as "A B".
        if (requestCode == PICK_CAR && resultCode == Activity.RESULT_OK && data != null) {
            String car = data.getStringExtra("brandName") + " " + data.getStringExtra("seriesName");
            ((TextView) view.findViewById(R.id.mine_car_name)).setText(car);
        }
    }
}
