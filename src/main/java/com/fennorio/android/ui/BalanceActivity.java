/*
 * Shows a paged list of balance transaction records fetched as JSON. The current balance, passed
 * in the launching intent's "balance" extra, appears as a list header. initView sets up the views,
 * adapter, header and pull listeners in that order, then requests page 1. Pulling down resets to
 * page 1 and pulling up moves to the next page. Each response either replaces the shared entries
 * list (page 1) or appends to it, and the inner LogAdapter reads that list directly. A failed
 * request moves the page counter back, so the next pull-up asks for the same page again.
 */
package com.fennorio.android.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fennorio.android.R;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.RequestHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends BaseActivity {
    private PullToRefreshListView listView;
    private LogAdapter adapter;
    /**
     * Backing list shared with LogAdapter; it is changed only in the response callback, and each
     * change is followed by notifyDataSetChanged so the adapter count matches.
     */
    private LinkedList<LogEntity> entries = new LinkedList<LogEntity>();
    /**
     * Page counter starting at 1; it is changed before a request is sent, so onResponse reads it
     * to decide whether to clear the list first.
     */
    private int currentPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);
        initView();
    }

    private void bindPullListener() {
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BalanceActivity.this.onBackPressed();
            }
        });

        // OnRefreshListener2 gives a separate callback for each pull direction, which only fires
        // because setControlsAdapter sets Mode.BOTH.
        listView.setOnRefreshListener(new PullToRefreshBase
                .OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                currentPage = 1;
                load(currentPage);
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Advanced before the result is known; for example, at page 3 a pull-up requests
                // page 4, and if that fails the error listener sets it back to 3.
                currentPage++;
                load(currentPage);
            }
        });
    }

    private void initListHeader() {
        // Inflated against the inner ListView with attachToRoot false, so the XML layout params
        // resolve while addHeaderView does the attaching.
        LinearLayout header = (LinearLayout) getLayoutInflater().inflate(
                R.layout.activity_balance_header,
                listView.getRefreshableView(),
                false
        );

        TextView tv = (TextView) header.findViewById(R.id.balance);
        tv.setText(getIntent().getStringExtra("balance"));
        listView.getRefreshableView().addHeaderView(header);
    }

    private void load(int page) {
        // The query carries the log type, the page number and the user id taken from
        // Authenticator.
        String url = "https://api.service-host.example/v1/user/translog?t=balance&p=" + page + "&u=" + Authenticator.getInstance(this).getUid();
        Log.d(this, url);
        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Stops the refresh spinner for either pull direction before the data is
                        // handled.
                        listView.onRefreshComplete();
                        // Page 1 means a fresh start, so a pull-down throws away every page loaded
                        // earlier before the new rows are added.
                        if (currentPage == 1) {
                            entries.clear();
                            adapter.notifyDataSetChanged();
                        }
                        try {
                            JSONArray data = response.getJSONArray("data");
                            // Rows are appended in response order; a missing "at", "content" or
                            // "value" key throws and stops the loop, and rows already added stay
                            // in entries.
                            for (int i = 0, size = data.length(); i < size; i++) {
                                LogEntity log = new LogEntity();
                                JSONObject o = data.getJSONObject(i);
                                log.at = o.getString("at");
                                log.content = o.getString("content");
                                log.value = o.getString("value");
                                entries.add(log);
                            }

                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listView.onRefreshComplete();
                        // Undoes the pull-up increment so the next pull-up retries the same page;
                        // page 1 is never decremented below 1.
                        if (currentPage > 1) {
                            currentPage--;
                        }
                        showToast(getString(R.string.connect_network_fail));
                    }
                }
        );

        // Queued through the shared RequestHelper; Volley runs the request in the background and
        // delivers both callbacks on the main thread.
        RequestHelper.getInstance(this)
                .addToRequest(req);
    }

    @Override
    public void findViewWithId() {
        mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
        mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
        mTvAction = (TextView) findViewById(R.id.tv_common_baction);

        listView = (PullToRefreshListView) findViewById(R.id.logs);
    }

    @Override
    public void setControlsAdapter() {
        adapter = new LogAdapter();
        listView.setAdapter(adapter);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
    }

    @Override
    public void initView() {
        // Order matters: listView must be found before the adapter and header use it, and the
        // listeners must be bound before the first load.
        findViewWithId();
        setControlsAdapter();
        initListHeader();
        bindPullListener();
        mTvTitle.setText("我的余额");
        mTvAction.setVisibility(View.GONE);
        // First load of page 1; its response clears the still-empty list and fills it.
        load(currentPage);
    }

    class LogEntity {
        public String at;
        public String content;
        public String value;
    }

    /**
     * Reads the activity's entries list directly rather than keeping its own copy.
     */
    class LogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LogEntity log = (LogEntity) getItem(position);
            ViewHolder viewholder;
            // Holder pattern: a new row view is inflated and its three TextViews are looked up
            // once, then a recycled view reuses them through its tag.
            if (convertView == null) {
                viewholder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.score_log_item, parent, false);
                viewholder.content = (TextView) convertView.findViewById(R.id.content);
                viewholder.at = (TextView) convertView.findViewById(R.id.at);
                viewholder.value = (TextView) convertView.findViewById(R.id.value);

                convertView.setTag(viewholder);
            } else {
                viewholder = (ViewHolder) convertView.getTag();
            }

            viewholder.content.setText(log.content);
            viewholder.at.setText(log.at);
            viewholder.value.setText(log.value);

            return convertView;
        }

        class ViewHolder {
            TextView content;
            TextView at;
            TextView value;
        }
    }
}
