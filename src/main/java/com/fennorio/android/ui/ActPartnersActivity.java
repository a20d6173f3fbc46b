/*
 * Shows a paged, pull-to-refresh list of the partners for one event, whose id arrives as the
 * "activityId" intent extra. onCreate wires up the list, the adapter and a single
 * PartnersResponseProcessor, then loads page 1. Pull-down resets page to 1 and pull-up advances
 * it; both go through loadPartners, which queues a Volley GET whose result or error comes back to
 * the processor. processResponse appends parsed Partner rows to the shared partners list that
 * PartnerAdapter reads, or adds one placeholder Partner with null title and id when the list is
 * still empty.
 */
package com.fennorio.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.fennorio.android.R;
import com.fennorio.android.util.PrefReader;
import com.fennorio.android.util.RequestHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActPartnersActivity extends BaseActivity {

    public final static String TAG = "PartnersActivity";

    // 服务类型
    public final static String[] TYPES = new String[]{"洗", "饰", "养", "修"};

    /**
     * Last request URL, rebuilt from scratch on every loadPartners call.
     */
    private String url;

    private String activityId;

    private PullToRefreshListView mListView;

    private PartnerAdapter partnerAdapter;

    /**
     * Backing list for PartnerAdapter, changed by the refresh callbacks and by Volley responses,
     * which Volley delivers on the main thread by default.
     */
    private LinkedList<Partner> partners = new LinkedList<Partner>();

    private ProgressDialog progressDialog;

    /**
     * 1-based page number sent as the p query parameter; pull-up raises it and a failed request
     * lowers it by one while it is above 1.
     */
    private int page = 1;

    /**
     * One instance serves as both the success listener and the error listener for every request.
     */
    private PartnersResponseProcessor processor;

    private RequestHelper requestHelper;

    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView has to run after setContentView because it looks up the header views in this
        // layout.
        setContentView(R.layout.activity_actpartners);
        initView();
        mListView = (PullToRefreshListView) findViewById(R.id.list);
        activityId = getIntent().getStringExtra("activityId");
        // BOTH enables pull-down to reload and pull-up to fetch the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Partner p = (Partner) parent.getAdapter().getItem(position);
                    // Skips the placeholder row, whose title and id are both null, so tapping it
                    // opens nothing.
                    if (p.title != null || p.id != null) {
                        Intent intent = new Intent(ActPartnersActivity.this, PartnerDetailActivity.class);
                        intent.putExtra("id", ((Partner) parent.getAdapter().getItem(position)).id);
                        intent.putExtra("type", TYPES[type]);
                        intent.putExtra("fromactivity", true);
                        startActivity(intent);
                    }
                } catch (Exception ex) {
                    // Any exception from the lookup or the launch is printed and the tap is
                    // dropped.
                    System.out.println(ex.toString());
                }
            }
        });

        // Shown before the first request and dismissed by whichever of processResponse or
        // onErrorResponse runs.
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.waiting), true);
        progressDialog.setCancelable(true);
        requestHelper = RequestHelper.getInstance(this);
        partnerAdapter = new PartnerAdapter();
        mListView.setAdapter(partnerAdapter);
        processor = new PartnersResponseProcessor();
        // Initial load; page already starts at 1, so this matches the counter.
        loadPartners("&p=1");

        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Rows are cleared before the request so page 1 replaces the list instead of
                // extending it.
                page = 1;
                partners.clear();
                partnerAdapter.notifyDataSetChanged();
                loadPartners("&p=" + page);
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Removes a lone placeholder row first so real rows from the next page are not
                // appended after it.
                Partner partner = partners.peekFirst();
                if (partner != null && partner.title == null && partner.id == null && partners.size() == 1) {
                    partners.clear();
                    partnerAdapter.notifyDataSetChanged();
                }
                // Example: from page 2 the next request ends with &p=3; if it fails,
                // onErrorResponse brings page back to 2.
                page++;
                loadPartners("&p=" + page);
            }
        });
    }

    private void loadPartners(final String qs) {
        PrefReader reader = PrefReader.getInstance(this);

        // Query is built from activityId, the stored lng and lat preferences (empty when unset)
        // and getCityId; qs such as &p=2 is appended after it.
        url = "http://api.service.example/v1/activity/partners?" + "aid=" + activityId + "&j="
                + reader.get("lng", "") + "&w="
                + reader.get("lat", "") + "&c=" + getCityId();

        // An empty qs also clears the current rows before the request.
        if (qs.length() == 0) {
            partners.clear();
            partnerAdapter.notifyDataSetChanged();
        }
        url = url + qs;
        System.out.println("url" + url);

        // A null body makes this a plain GET; the processor receives either the parsed JSONObject
        // or the VolleyError.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, processor, processor);
        requestHelper.addToRequest(req);

    }

    /**
     * Parses one page of the "partners" array into Partner rows appended to partners, then
     * dismisses the dialog, refreshes the adapter and ends the pull gesture.
     */
    private void processResponse(JSONObject jsonObject) {
        System.out.println("返回数据" + jsonObject.toString());
        try {
            // Throws JSONException when the key is missing, which jumps straight to the
            // placeholder check below.
            JSONArray jsonArray = jsonObject.getJSONArray("partners");
            if (jsonObject.has("data")) {
                JSONObject json = jsonObject.getJSONObject("data");
                if (json.has("key")) {

                }
            }

            // Empty page: shows a toast, stops the spinners and returns before the placeholder and
            // notify steps, so the list stays as it was.
            if (jsonArray.length() < 1) {
                Toast.makeText(this, "没有更多数据了", Toast.LENGTH_SHORT).show();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                mListView.onRefreshComplete();
                return;
            }

            int len = jsonArray.length();
            for (int i = 0; i < len; ++i) {
                Partner partner = new Partner();

                JSONObject oneObject = jsonArray.getJSONObject(i);
                // Keys map to fields: n title, i id, v star count, l image URL, a address, d
                // distance; a missing key throws and ends the loop, and rows already appended are
                // kept.
                partner.title = oneObject.getString("n");
                partner.id = oneObject.getString("i");
                // v is read twice: once as a parsed string for star and once as an int for v.
                partner.star = Integer.valueOf(oneObject.getString("v"));

                // Only the first entry of the p array supplies the shown prices, m for price and s
                // for normalPrice.
                JSONObject json = oneObject.getJSONArray("p").getJSONObject(0);
                partner.price = json.getString("m");
                partner.normalPrice = json.getString("s");

                partner.s = oneObject.getInt("s");
                partner.v = oneObject.getInt("v");

                partner.image = oneObject.getString("l");
                partner.address = oneObject.getString("a");
                partner.distance = oneObject.getString("d");
                partners.addLast(partner);
            }
        } catch (JSONException ex) {
            System.out.println(ex.toString());
        }
        // Placeholder row: a Partner with null title and id, which getView draws as an empty-list
        // message only while it is the only row.
        if (partners.size() == 0) {
            Partner partner = new Partner();
            partner.title = null;
            partner.id = null;
            partners.add(partner);
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        partnerAdapter.notifyDataSetChanged();
        mListView.onRefreshComplete();
    }

    /**
     * Row model filled by processResponse; a null title together with a null id marks the
     * placeholder row.
     */
    public static class Partner {
        public String title;

        public String id;

        public String address;

        public String price;

        public String normalPrice;

        public String distance;

        public String image;
        /**
         * Number of highlighted stars out of PartnerAdapter.STAR_NUM.
         */
        public int star;


        public int v;
        public int s;
    }


    /**
     * Routes Volley callbacks back into the activity; onResponse hands the JSON to
     * processResponse.
     */
    private class PartnersResponseProcessor implements Response.ErrorListener, Response.Listener<JSONObject> {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            mListView.onRefreshComplete();
            // Undoes the increment from onPullUpToRefresh so the failed page is requested again;
            // page 1 stays at 1.
            if (page > 1) {
                page--;
            }
            showToast(getString(R.string.connect_network_fail));
        }

        @Override
        public void onResponse(JSONObject response) {
            processResponse(response);
        }
    }

    /**
     * Adapter over partners; each row shows both prices, distance, title, sale info, image,
     * address and a star bar.
     */
    public class PartnerAdapter extends BaseAdapter {

        private static final int STAR_NUM = 5;

        @Override
        public int getCount() {
            return partners.size();
        }

        @Override
        public Object getItem(int position) {
            return partners.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id; clicks look items up by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try {
                ViewHolder viewHolder;
                // A convertView with no tag is the placeholder TextView returned below, so it is
                // never reused as a row and a fresh row is inflated instead.
                if (convertView == null || convertView.getTag() == null) {
                    convertView = View.inflate(ActPartnersActivity.this, R.layout.store_list_item, null);
                    viewHolder = new ViewHolder();

                    viewHolder.price = (TextView) convertView.findViewById(R.id.price);
                    viewHolder.saleInfo = (TextView) convertView.findViewById(R.id.sale_info);
                    viewHolder.image = (NetworkImageView) convertView.findViewById(R.id.image);
                    viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                    viewHolder.normalPrice = (TextView) convertView.findViewById(R.id.normal_price);
                    viewHolder.address = (TextView) convertView.findViewById(R.id.address);
                    viewHolder.distance = (TextView) convertView.findViewById(R.id.distance);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                String currency = getResources().getString(R.string.currency);
                Partner partner = (Partner) getItem(position);
                // Placeholder row: returns a new untagged TextView and shows a toast every time
                // this row is bound.
                if (partner.title == null && partner.id == null && getCount() == 1) {
                    TextView textView = new TextView(ActPartnersActivity.this);
                    textView.setTextColor(getResources().getColor(R.color.color_000000));
                    textView.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    textView.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    textView.setText("暂无商家");
                    showToast("暂无商家，请下拉刷新!");
                    return textView;
                }

                viewHolder.normalPrice.setText(currency + partner.normalPrice);
                viewHolder.price.setText(currency + partner.price);
                viewHolder.distance.setText(partner.distance);
                viewHolder.normalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 原价划线
                viewHolder.title.setText(partner.title);

                LinearLayout starsWrapper = (LinearLayout) convertView.findViewById(R.id.stars);

                String info = "";
                // Sale info: with s=12 and v=4 this gives "4分 | 12单"; with v=0 it gives " | 12单";
                // with s=0 it stays empty.
                if (partner.s != 0) {
                    if (partner.v > 0)
                        info = partner.v + "分";
                    info = info + " | " + partner.s + "单";

                }
                viewHolder.saleInfo.setText(info);
                viewHolder.image.setImageUrl(partner.image, requestHelper.getImageLoader());

                String address = partner.address;
                viewHolder.address.setText(address);

                // Cleared first because a recycled row still holds the star views of the partner
                // it showed before.
                starsWrapper.removeAllViews();

                // Example: star=3 adds three highlighted and two gray stars; a star above STAR_NUM
                // makes the gray loop run zero times.
                for (int i = 0; i < partner.star; i++) {
                    starsWrapper.addView(getLayoutInflater().inflate(R.layout.partner_star_high_light, parent, false));
                }

                for (int i = 0; i < STAR_NUM - partner.star; i++) {
                    starsWrapper.addView(getLayoutInflater().inflate(R.layout.partner_star_gray, parent, false));
                }
            } catch (Exception ex) {
                // A binding error is logged and the partly bound convertView is still returned.
                Log.d("PartnerAdapter", ex.toString());
            }

            return convertView;
        }

        /**
         * Cached child views stored as the row tag so recycled rows skip repeated lookups.
         */
        class ViewHolder {
            public TextView title;

            public TextView saleInfo;

            public TextView address;

            public TextView normalPrice;

            public TextView distance;

            public TextView price;

            public NetworkImageView image;
        }

    }

    @Override
    public void findViewWithId() {
        // Header views of the shared title bar; mBtnBack, mTvTitle and mTvAction are inherited
        // from BaseActivity.
        mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
        mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
        mTvAction = (TextView) findViewById(R.id.tv_common_baction);
    }

    @Override
    public void setControlsListener() {
        mBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    @Override
    public void initView() {
        findViewWithId();
        setControlsListener();

        mTvTitle.setText("本活动合作商家");
        // Hides the action text because this screen has no header action.
        mTvAction.setVisibility(View.GONE);
        showNetWorkState();
    }

    /**
     * 回退
     */
    public void back() {
        // Closes this screen and returns to whatever started it.
        this.finish();
    }
}
