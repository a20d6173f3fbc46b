/*
 * Shows the user's score log as a pull-to-refresh list under a header holding the current score
 * and a link to the rule page. initView finds views, sets the adapter, adds the header, binds
 * listeners and loads page 1, in that order, since each step uses the views found first. load
 * requests one page for the user id from Authenticator. Its success handler clears entries on page
 * 1, appends rows and updates the header score, while its error handler rolls back currentPage.
 * LogAdapter draws entries through a ViewHolder.
 */
package com.fennorio.android.ui;

import android.content.Intent;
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

/**
 * 我的积分页面
 */
public class ScoreActivity extends BaseActivity{

    private LogAdapter adapter;
    private PullToRefreshListView listView;

    /**
     * Rows from every loaded page in arrival order; cleared only when a page-1 response arrives.
     */
    private LinkedList<LogEntity> entries = new LinkedList<LogEntity>();
    /**
     * 1-based number of the last requested page; pull-up increments it before loading and a failed
     * load steps it back.
     */
    private int currentPage = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_score);

        initView();
    }

    @Override
    public void findViewWithId() {
        mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
        mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
        mTvAction = (TextView) findViewById(R.id.tv_common_baction);

        listView = (PullToRefreshListView) findViewById(R.id.logs);
    }

    /**
     * Wires the back button and both pull directions; pull-down leaves old rows visible until the
     * page-1 response clears them.
     */
    private void bindPullListener() {
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                currentPage = 1;
                load(currentPage);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pre-increment: from page 2 this asks for page 3.
                load(++currentPage);
            }
        });
    }

    @Override
    public void setControlsAdapter() {
        adapter = new LogAdapter();

        listView.setAdapter(adapter);
        // BOTH enables the pull-down and pull-up handlers bound in bindPullListener.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
    }

    /**
     * Inflates the header against the inner ListView so its layout params fit, fills it with the
     * score extra from the intent, and makes the rule detail control open ScoreRuleActivity.
     */
    private void initListHeader() {
        LinearLayout header = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_score_header, listView.getRefreshableView(), false);
        String score = getIntent().getStringExtra("score");

        ((TextView) header.findViewById(R.id.score)).setText(score);
        header.findViewById(R.id.rule_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ScoreActivity.this, ScoreRuleActivity.class);
                startActivity(intent);
            }
        });

        listView.getRefreshableView().addHeaderView(header);
    }

    @Override
    public void initView() {
        // Runs first because every later step reads listView or the title fields.
        findViewWithId();
        setControlsAdapter();
        initListHeader();
        bindPullListener();

        mTvTitle.setText("我的积分");
        mTvAction.setVisibility(View.GONE);

        load(currentPage);
    }

    /**
     * page is only used to build the URL; the handlers read currentPage, which equals page for
     * every call made here.
     */
    private void load(final int page) {
        String url = "https://api.partnerapp.example/v1/user/translog" + "?t=score&p=" + page + "&u=" + Authenticator.getInstance(this).getUid();

        Log.d(this, url);

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Stops the refresh spinner before parsing, so it ends even when parsing fails.
                listView.onRefreshComplete();

                // A page-1 response replaces the list; later pages append to it.
                if (currentPage == 1) {
                    entries.clear();
                    adapter.notifyDataSetChanged();
                }

                try {
                    // A JSONException leaves rows appended before it in entries and skips the
                    // score update and notifyDataSetChanged below.
                    JSONArray array = response.getJSONArray("data");

                    for (int i = 0, len = array.length(); i < len; i++) {
                        LogEntity log = new LogEntity();
                        JSONObject obj = array.getJSONObject(i);

                        log.at = obj.getString("at");
                        log.content = obj.getString("content");
                        log.value = obj.getString("value");

                        entries.add(log);
                    }

                    // The response's value field refreshes the header score, which is found by id
                    // because the header is part of the list.
                    String score = response.getString("value");
                    ((TextView) findViewById(R.id.score)).setText(score);
                    adapter.notifyDataSetChanged();
                } catch (JSONException ex) {}

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listView.onRefreshComplete();
                // Rolls back only pages above 1, so a failed pull-up for page 3 leaves currentPage
                // at 2.
                if (currentPage > 1) {
                    currentPage--;
                }
                showToast(getString(R.string.connect_network_fail));
            }
        });

        RequestHelper.getInstance(this).addToRequest(req);
    }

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
            LogEntity log = (LogEntity) getItem(position);
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.score_log_item, parent, false);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.at = (TextView) convertView.findViewById(R.id.at);
                holder.value = (TextView) convertView.findViewById(R.id.value);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.content.setText(log.content);
            holder.at.setText(log.at);
            holder.value.setText(log.value);

            return convertView;
        }

        class ViewHolder {
            TextView content;
            TextView at;
            TextView value;
        }
    }

    /**
     * One log row: the time text at, the description content and the score change value, kept as
     * the server's strings.
     */
    class LogEntity {
        public String value;
        public String at;
        public String content;
    }
}
