/*
 * Shows a list of nearby rescue partners fetched from a remote service and lets the user phone one
 * of them. onCreate reads the saved latitude and longitude from shared preferences and builds a
 * GET request with the city id and those coordinates. It queues the request through RequestHelper,
 * and RescueResponseProcessor passes the JSON reply to process. process turns the "data" array
 * into RescuePartner objects and sets a RescueAdapter on the pull-to-refresh list. Each row's
 * rescue view calls back into rescueNow, which asks for confirmation before call starts the phone
 * intent.
 */
package com.fennorio.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fennorio.android.R;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.RequestHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rescue List
 */
public class RescueListActivity extends BaseActivity {
    private PullToRefreshListView listView;
    private RescueResponseProcessor processor;
    private RequestHelper requestHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rescue_list);
        // initView must run after setContentView, because findViewWithId looks up the header views
        // in the layout inflated here.
        initView();

        requestHelper = RequestHelper.getInstance(this);
        // listView is assigned before the request is queued, because process reads it when the
        // response is delivered.
        listView = (PullToRefreshListView) findViewById(R.id.list);
        processor = new RescueResponseProcessor(this);

        SharedPreferences pref = getSharedPreferences("com.fennorio.android", MODE_PRIVATE);
        // The coordinates are stored as strings; a missing key falls back to "0", which parses to
        // 0.0.
        double startLat = Double.parseDouble(pref.getString("lat", "0"));
        double startLng = Double.parseDouble(pref.getString("lng", "0"));
        // j carries the longitude and w the latitude, so a saved lat 31.2 and lng 121.5 produce
        // "&j=121.5&w=31.2".
        String url = "https://api.carservice.example/v1/partner/roadsavelist?cid="+getCityId()+"&j="+startLng+"&w="+startLat;
        // The same processor object is passed as both the success listener and the error listener.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, processor, processor);
        Log.d(this, req.getUrl());
        requestHelper.addToRequest(req);
    }

    /**
     * Each entry must carry name, desc, dist and phone strings. A missing key throws
     * JSONException, which ends parsing, so no new adapter is set. An empty array yields an
     * adapter with zero rows, and entries keep their server order.
     */
    private void process(JSONObject response) {
        try {
            JSONArray entries = response.getJSONArray("data");
            RescuePartner partner;
            List<RescuePartner> rescuePartners = new LinkedList<RescuePartner>();
            int len = entries.length();
            for (int i=0 ; i<len ; i++) {
                JSONObject entry = entries.getJSONObject(i);
                partner = new RescuePartner();
                partner.name = entry.getString("name");
                partner.desc = entry.getString("desc");
                partner.dist = entry.getString("dist");
                partner.phone = entry.getString("phone");
                rescuePartners.add(partner);
            }
            // A fresh adapter replaces any earlier one on every successful response.
            listView.setAdapter(new RescueAdapter(this, rescuePartners));
        } catch (JSONException e) {
            // Not handle exception
        }
    }

    private void rescueNow(RescuePartner partner) {
        // The phone number is copied into a final local so the anonymous dialog listener can use
        // it.
        final String phone = partner.phone;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定拨打商家电话号码：" + phone);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                call(phone);
            }
        })
        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * ACTION_CALL places the call directly instead of opening the dialer, so the app needs the
     * CALL_PHONE permission for startActivity to succeed.
     */
    private void call(String phone) {
        String uri = "tel:" + phone;
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(uri));
        startActivity(intent);
    }

    @Override
    public void findViewWithId() {
        mTvAction = (TextView) findViewById(R.id.tv_common_baction);
        mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
        mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
    }

    @Override
    public void setControlsListener() {
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void initView() {
        findViewWithId();
        setControlsListener();
        mTvTitle.setText("附近商家");
        // The header's action view is hidden because this screen offers no action.
        mTvAction.setVisibility(View.GONE);
        showNetWorkState();
    }

    /**
     * Caches a row's TextViews in the view tag, so a recycled row skips the findViewById lookups.
     */
    private static class ItemHolder {
        public TextView name;
        public TextView desc;
        public TextView dist;
        public TextView rescue;
    }

    /**
     * One partner as parsed from the reply; every field is kept as the raw string, and dist is
     * shown exactly as received.
     */
    private static final class RescuePartner {
        public String phone;
        public String dist;
        public String desc;
        public String name;
    }

    /**
     * Keeps a reference to the activity so that a successful reply can be forwarded to its private
     * process method.
     */
    private static class RescueResponseProcessor implements Response.ErrorListener, Response.Listener<JSONObject> {
        private RescueListActivity activity;

        RescueResponseProcessor(RescueListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }

        @Override
        public void onResponse(JSONObject response) {
            activity.process(response);
        }
    }

    /**
     * Backs the list with the parsed partners, in the order process built them.
     */
    private static class RescueAdapter extends BaseAdapter {
        private Context context;
        private List<RescuePartner> rescuePartners;

        RescueAdapter(Context context, List<RescuePartner> rescuePartners) {
            this.context = context;
            this.rescuePartners = rescuePartners;
        }

        @Override
        public int getCount() {
            return rescuePartners.size();
        }

        @Override
        public Object getItem(int i) {
            return rescuePartners.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ItemHolder holder;
            // A null view means nothing can be recycled, so the row is inflated and its holder is
            // built and stored in the tag. Otherwise the holder is read back from the tag.
            if (null == view) {
                view = LayoutInflater.from(context).inflate(R.layout.rescue_list_item, viewGroup, false);
                holder = new ItemHolder();
                holder.desc = (TextView) view.findViewById(R.id.desc);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.rescue = (TextView) view.findViewById(R.id.rescue);
                holder.dist = (TextView) view.findViewById(R.id.dist);
                view.setTag(holder);
            } else {
                holder = (ItemHolder) view.getTag();
            }

            // The click listener is replaced on every bind, so a recycled row always acts for the
            // partner it currently shows.
            final RescuePartner partner = (RescuePartner) getItem(i);
            holder.name.setText(partner.name);
            holder.desc.setText(partner.desc);
            holder.dist.setText("距您：" + partner.dist);
            holder.rescue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cast works only when the adapter was built with a RescueListActivity, as
                    // process does; any other context is logged instead.
                    try {
                        ((RescueListActivity) context).rescueNow(partner);
                    } catch (ClassCastException e) {
                        Log.d(context, e.getMessage());
                    }
                }
            });
            return view;
        }
    }
}
