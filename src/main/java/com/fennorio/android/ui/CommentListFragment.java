/*
 * Shows a paged, pull-to-refresh list of the user's comments. load(page) builds a GET whose query
 * carries the uid from Authenticator, the "type" argument and the page number. Each response
 * parses the "data" entries into Comment objects and appends them to comments, which
 * CommentAdapter reads directly. Pulling down resets to page 1 and pulling up moves to the next
 * page; a response that arrives while currentPage is 1 clears the list first, and a failed later
 * page rolls currentPage back. onAttach has to run before any load, because it sets requestHelper.
 */
package com.fennorio.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

public class CommentListFragment extends Fragment {

    /**
     * Set in onAttach, which runs before onCreateView and onResume, so it is ready for every load.
     */
    private RequestHelper requestHelper;
    private PullToRefreshListView listView;
    private LinkedList<Comment> comments;
    private View  view;
    private CommentAdapter adapter = null;
    private int type;
    /**
     * The 1-based page last requested; it changes before the response arrives and is rolled back
     * if that request fails.
     */
    private int currentPage = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_comment_list,
                container, false);

        listView = (PullToRefreshListView)view.findViewById(R.id.list);
        // BOTH turns on pull-down (reload from page 1) and pull-up (next page).
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                currentPage = 1;
                load(currentPage);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                // Pre-increment: with currentPage 2, a pull-up requests page 3 and currentPage is
                // already 3 while the request is in flight.
                load(++currentPage);
            }
        });

        // The hosting adapter must have set arguments; the "type" value is sent as the t query
        // parameter.
        type = getArguments().getInt("type");
        comments = new LinkedList<>();
        adapter = new CommentAdapter();
        listView.setAdapter(adapter);
        // onResume also loads page 1 right after this, but each page-1 response clears the list
        // before appending, so repeated page-1 loads replace rows rather than duplicate them.
        load(currentPage);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        requestHelper = RequestHelper.getInstance(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        currentPage = 1;
        load(currentPage);
    }

    private void load(int page) {
        String uid = Authenticator.getInstance(getActivity()).getUid();
        String url = "http://api.service.example/v1/user/servicecomment?u="+uid+"&t="+type+"&p="+page;
        Log.d(this, url);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                listView.onRefreshComplete();
                Comment comment;
                // Checks the field at response time, not the page that was requested, so a page-1
                // reload empties the list while a later page appends.
                if (currentPage == 1) {
                    comments.clear();
                    adapter.notifyDataSetChanged();
                }
                try {
                    JSONArray arr = jsonObject.getJSONArray("data");
                    JSONObject o;
                    for (int i = 0; i < arr.length(); i++) {
                        o = arr.getJSONObject(i);
                        comment = new Comment();
                        comment.id = o.getString("id");
                        comment.partner = o.getString("partner");
                        comment.at = o.getString("at");
                        comment.name = o.getString("name");
                        comment.value = o.getString("value");
                        comment.content = o.getString("content");
                        // addLast keeps the server's order within a page and across pages.
                        comments.addLast(comment);
                    }
                    adapter.notifyDataSetChanged();
                }
                catch (JSONException e) {
                    // Entries parsed before the bad one stay in the list, but the adapter is not
                    // notified of them here.
                    Log.d(this, e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                listView.onRefreshComplete();
                // Rolls the page back so the next pull-up asks for it again; for example, a failed
                // page 3 sets currentPage back to 2, and a failed page 1 stays at 1.
                if (page > 1) {
                    currentPage--;
                }
                // getActivity() is null once the fragment is detached, so the toast is skipped
                // then.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.connect_network_fail, Toast.LENGTH_SHORT).show();
                }
            }
        } );
        requestHelper.addToRequest(req);
    }

    private class Comment {
        public String id;
        public String partner;
        public String at;
        public String name;
        public String value;
        public String content;
    }

    /**
     * Reads the fragment's comments list directly, so every change to that list must be followed
     * by notifyDataSetChanged.
     */
    private class CommentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int i) {
            return comments.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Comment comment = (Comment)getItem(i);
            ViewHolder viewholder;
            Log.d(this, comment.name);
            // A new row caches its four TextViews in a ViewHolder tag; a recycled row reuses them.
            if (view == null) {
                viewholder = new ViewHolder();
                view = LayoutInflater.from(getActivity()).
                        inflate(R.layout.comment_item, viewGroup, false);
                viewholder.comment_name = (TextView)view.findViewById(R.id.comment_name);
                viewholder.comment_partner = (TextView)view.findViewById(R.id.comment_partner);
                viewholder.score_text = (TextView)view.findViewById(R.id.score_text);
                viewholder.comment = (TextView)view.findViewById(R.id.comment);
                view.setTag(viewholder);
            }
            else {
                viewholder = (ViewHolder)view.getTag();
            }
            viewholder.comment_name.setText(comment.name);
            // Fixed label prefixes are added to the server values; the score also gets a unit
            // suffix.
            viewholder.comment_partner.setText("商家："+comment.partner);
            viewholder.score_text.setText("综合评价："+comment.value+"分");
            viewholder.comment.setText("我的评价："+comment.content);

            return view;
        }

        class ViewHolder {
            TextView comment_name;
            TextView comment_partner;
            TextView score_text;
            TextView comment;
        }
    }


}
