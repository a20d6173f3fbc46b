/*
 * Lists the signed-in user's coupons in a pull-to-refresh list that both reloads and fetches
 * further pages. onCreateView reads the arguments, sets up the list and its adapter, and loads
 * page 1. Pulling down resets currentPage to 1 and pulling up increments it. Each load builds its
 * query from Authenticator's user and city, the coupon type and an optional partner filter. The
 * reply clears the list when currentPage is 1 and otherwise appends to it; CouponAdapter draws the
 * shared coupons list.
 */
package com.fennorio.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fennorio.android.R;
import com.fennorio.android.base.BaseFragment;
import com.fennorio.android.bean.Coupon;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.RequestHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of CouponListActivity: the user's coupons of one type (argument "type": 1 online,
 * 2 offline). With the arguments "pid", "sid" and "partners" only the coupons for that partner's
 * service are asked for.
 */
public class CouponListFragment extends BaseFragment {

    private PullToRefreshListView listView;
    private List<Coupon> coupons = new LinkedList<Coupon>();
    private CouponAdapter adapter;
    /**
     * A missing "type" argument reads as 0 from getInt.
     */
    private int type;
    private String sid;
    private String pid;
    private String partners;
    /**
     * Number of the last page asked for. It is changed before the request and read again when the
     * reply arrives.
     */
    private int currentPage = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coupon_list, container, false);
        Bundle args = getArguments();
        type = args.getInt("type");
        sid = args.getString("sid");
        pid = args.getString("pid");
        partners = args.getString("partners");

        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        // BOTH allows pulling down (reload from page 1) and pulling up (next page).
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                currentPage = 1;
                load(currentPage);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is counted up before the reply comes, so an empty reply has to undo it
                // below.
                load(++currentPage);
            }
        });
        adapter = new CouponAdapter();
        listView.setAdapter(adapter);
        load(currentPage);
        return view;
    }

    private void load(int page) {
        Authenticator authenticator = Authenticator.getInstance(mContext);
        String url = "http://api.service.example/v1/user/servicecoupons?p=" + page
                + "&u=" + authenticator.getUid() + "&c=" + authenticator.getCityId() + "&t=" + type;
        // The partner filter is added only when pid is given. The partner name is URL-encoded
        // because it may hold characters not allowed in a query, and a missing name is sent as an
        // empty pn.
        if (pid != null) {
            String partner = "";
            if (partners != null) {
                try {
                    partner = URLEncoder.encode(partners, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    partner = partners;
                }
            }
            url += "&pn=" + partner + "&pi=" + pid + "&s=" + sid;
        }
        Log.d(this, url);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listView.onRefreshComplete();
                // currentPage is read at reply time: a page-1 reply replaces the list, and later
                // pages are appended.
                if (currentPage == 1) {
                    coupons.clear();
                }
                try {
                    JSONArray arr = response.getJSONArray("data");
                    // Example: after pulling up from page 3, page 4 comes back empty, so
                    // currentPage returns to 3 and the next pull-up asks for page 4 again.
                    if (currentPage > 1 && arr.length() == 0) {
                        currentPage--;
                    }
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        Coupon coupon = new Coupon();
                        coupon.id = o.getString("id");
                        coupon.name = o.getString("coupon_name");
                        coupon.partners = o.getString("partners");
                        coupon.services = o.getString("services");
                        coupon.expire = o.getString("rule_expire_datetime");
                        coupon.value = o.getInt("face_value");
                        // A bad entry stops the loop. Entries added before it are kept, and the
                        // list is still redrawn below.
                        coupons.add(coupon);
                    }
                } catch (JSONException e) {
                    Log.d(this, e.getMessage());
                }
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error only stops the refresh indicator; the list keeps what it already shows.
                listView.onRefreshComplete();
            }
        });
        RequestHelper.getInstance(mContext).addToRequest(req);
    }

    private class CouponAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return coupons.size();
        }

        @Override
        public Object getItem(int position) {
            return coupons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and then reused; the ViewHolder kept in the tag saves the
            // findViewById calls on reuse.
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.item_online_coupons, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.partners = (TextView) view.findViewById(R.id.partner_name);
                holder.service = (TextView) view.findViewById(R.id.service_name);
                holder.expire = (TextView) view.findViewById(R.id.expire);
                holder.value = (TextView) view.findViewById(R.id.value);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            Coupon coupon = (Coupon) getItem(position);
            holder.name.setText(coupon.name);
            holder.partners.setText(coupon.partners);
            holder.service.setText(coupon.services);
            holder.expire.setText(coupon.expire);
            // The value is shown as a whole number after the currency string; any fractional part
            // is dropped by the cast.
            holder.value.setText(mContext.getResources().getString(R.string.currency) + (int) coupon.value);
            return view;
        }

        class ViewHolder {
            TextView name;
            TextView partners;
            TextView service;
            TextView expire;
            TextView value;
        }
    }
}
