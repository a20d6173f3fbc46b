/*
 * Lets the user pick a service from a grouped list fetched for the current city and the name
 * passed in the intent, and returns the chosen id to the caller. onCreate builds the URL and
 * queues the request. On success, render inflates one block per top-level service with its
 * sub-services beneath it, and buildItemView makes each row clickable. Tapping any row, parent or
 * sub, finishes with RESULT_OK and that row's id in the serviceId extra.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fennorio.android.R;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.RequestHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceFilterActivity extends BaseActivity {
    private RequestHelper requestHelper;

    /**
     * Base URL; onCreate appends the city and name query parameters once.
     */
    private String url = "http://api.partnerapp.example/v1/service/all";
    private String name;
    private LinearLayout wrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_filter);

        name = getIntent().getStringExtra("name");
        // The s parameter carries the name extra as it was passed in.
        url += "?c=" + getCityId() + "&s=" + name;
        requestHelper = RequestHelper.getInstance(this);
        wrapper = (LinearLayout) findViewById(R.id.items);

        Log.d(this, url);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Parse and network failures are both ignored, leaving the list empty.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            render(response.getJSONArray("data"));
                        } catch (JSONException e) {

                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        requestHelper.addToRequest(jsonObjectRequest);
    }

    /**
     * Each element needs id, name and subs; a missing field throws and stops rendering before that
     * block is added, while earlier blocks stay shown.
     */
    private void render(JSONArray jsonArray) throws JSONException {
        for (int i = 0, ilen = jsonArray.length(); i < ilen; i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            Item item = new Item();

            item.id = json.getString("id");
            item.name = json.getString("name");
            item.pid = null;

            LinearLayout itemWrapper = (LinearLayout) getLayoutInflater().inflate(R.layout.service_filter_block, wrapper, false);

            // A parent row always shows its separator.
            itemWrapper.addView(buildItemView(item, itemWrapper, true));

            JSONArray subs = json.getJSONArray("subs");

            for (int k = 0, klen = subs.length(); k < klen; k++) {
                Item sub = new Item();
                // pid links a sub-service to its parent's id; parent rows keep null.
                sub.pid = item.id;
                sub.id = subs.getJSONObject(k).getString("id");
                // Four leading spaces indent sub-service names under their parent.
                sub.name = "    " + subs.getJSONObject(k).getString("name");
                // Every sub row but the last shows a separator; with three subs, indexes 0 and 1
                // get one and index 2 does not.
                itemWrapper.addView(buildItemView(sub, itemWrapper, k < klen - 1));
            }

            wrapper.addView(itemWrapper);
        }
    }

    /**
     * Inflates one row using wrapper's layout params without attaching it, and stores the Item as
     * the view tag so the click handler can read it back.
     */
    private View buildItemView(Item item, LinearLayout wrapper, boolean needSep) {
        LinearLayout root = (LinearLayout) getLayoutInflater().inflate(R.layout.service_filter_item, wrapper, false);
        TextView nameTextView = (TextView) root.findViewById(R.id.name);
        nameTextView.setText(item.name);

        root.setTag(item);

        if (! needSep) {
            root.findViewById(R.id.sep).setVisibility(View.GONE);
        }

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Item item = (Item) view.getTag();
                Intent intent = new Intent();

                intent.putExtra("serviceId", item.id);

                // Only serviceId is returned, so parent and sub rows end the screen the same way.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        return root;
    }

    private class Item {
        public String id;
        public String name;
        public String pid;
    }
}
