/*
 * Lists the current user's services for the type given in the arguments, with pull-down refresh
 * and pull-up paging; tapping a row opens CommentActivity for a result. A pull-down or a written
 * comment resets to page 1 and reloads, while a pull-up asks for the next page. Each response
 * clears the list when currentPage is 1 and otherwise appends. The adapter reads the shared
 * services list directly.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CommentListActivity's first page (argument "type" = 1): the user's services still to review.
 * A row opens CommentActivity; a written comment (result 1) reloads the list.
 */
public class UncommentListFragment extends BaseFragment {

    /**
     * Request code for CommentActivity, matched in onActivityResult.
     */
    private static final int COMMENT = 1;

    private PullToRefreshListView listView;
    /**
     * Backing list for the adapter; only the response listener adds to it or clears it.
     */
    private LinkedList<Service> services = new LinkedList<Service>();
    private ServiceAdapter adapter;
    /**
     * From the fragment arguments and sent as the t parameter, so the server chooses which list
     * comes back.
     */
    private int type;
    /**
     * Page last requested; it starts at 1 and a pull-up increments it before the request, so after
     * two pull-ups the request asks for page 3.
     */
    private int currentPage = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_uncomment_list, container, false);
        // The arguments bundle must be set; a missing type entry reads as 0.
        type = getArguments().getInt("type");

        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        // BOTH enables pull-down refresh and pull-up paging on the same list.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                currentPage = 1;
                load(currentPage);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                load(++currentPage);
            }
        });
        adapter = new ServiceAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Service service = (Service) parent.getAdapter().getItem(position);
                Intent intent = new Intent(mContext, CommentActivity.class);
                intent.putExtra("id", service.id);
                intent.putExtra("at", service.at);
                intent.putExtra("service", service.name);
                intent.putExtra("partner", service.partner);
                // Passes the row's id, time, service name and partner; a returned result 1 reloads
                // from page 1.
                startActivityForResult(intent, COMMENT);
            }
        });
        load(currentPage);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 1 counts as a written comment; any other result leaves the list as it is.
        if (requestCode == COMMENT && resultCode == 1) {
            currentPage = 1;
            load(currentPage);
        }
    }

    private void load(int page) {
        String uid = Authenticator.getInstance(mContext).getUid();
        // For example, type 1 and page 2 send t=1 and p=2, with the uid under u.
        String url = "http://api.service.example/v1/user/servicecomment?u=" + uid + "&t=" + type + "&p=" + page;
        Log.d(this, url);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The refresh indicator is stopped before parsing, so it ends even when parsing
                // fails.
                listView.onRefreshComplete();
                // Tests the field currentPage rather than page: on page 1 the old rows are dropped
                // first, so a refresh replaces the list while later pages append.
                if (currentPage == 1) {
                    services.clear();
                }
                try {
                    JSONArray arr = response.getJSONArray("data");
                    // A bad row ends the loop at that row; rows parsed before it are kept and
                    // shown.
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        Service service = new Service();
                        service.id = o.getString("id");
                        service.partner = o.getString("partner");
                        service.at = o.getString("at");
                        service.name = o.getString("name");
                        services.addLast(service);
                    }
                } catch (JSONException e) {
                    Log.d(this, e.getMessage());
                }
                // Runs after the try, so rows added before a parse failure are still displayed.
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error only ends the refresh indicator; the rows and currentPage keep their
                // values.
                listView.onRefreshComplete();
            }
        });
        RequestHelper.getInstance(mContext).addToRequest(req);
    }

    /**
     * One row's four strings, all copied from the response.
     */
    private static class Service {
        public String id;
        public String partner;
        public String at;
        public String name;
    }

    private class ServiceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return services.size();
        }

        @Override
        public Object getItem(int position) {
            return services.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; the click handler works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated and their three labels cached in a holder stored as the tag;
            // recycled rows reuse that holder.
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.fragment_uncomment_list_item, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.partner = (TextView) view.findViewById(R.id.partner);
                holder.at = (TextView) view.findViewById(R.id.at);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            Service service = (Service) getItem(position);
            holder.name.setText(service.name);
            // The partner name is shown after a fixed prefix; name and time are shown as received.
            holder.partner.setText("商家：" + service.partner);
            holder.at.setText(service.at);
            return view;
        }

        class ViewHolder {
            TextView name;
            TextView partner;
            TextView at;
        }
    }
}
