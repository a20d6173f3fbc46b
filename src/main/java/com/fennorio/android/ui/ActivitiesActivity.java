/*
 * Hosts a fragment that lists paged partner activities from the web service with pull-to-refresh.
 * ActivitiesActivity only attaches ActivitiesFragment and logs an analytics event on resume; the
 * fragment owns the list, its ActivitiesAdapter and the currentPage counter. load(page) queues a
 * Volley GET whose response replaces the list when currentPage is 1 and appends to it otherwise,
 * while an error moves currentPage back. Tapping a row opens ActivityDetailActivity with that
 * row's id, prices and title.
 */
package com.fennorio.android.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.fennorio.android.R;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.RequestHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitiesActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activities);

        // Adds the fragment only on a fresh start; after recreation the fragment manager restores
        // the existing one, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ActivitiesFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        // Reports the "activity" event to the analytics agent each time the screen resumes.
        MobclickAgent.onEvent(this, "activity");

        super.onResume();
    }

    public static class ActivitiesFragment extends Fragment {

        /**
         * Reads the fragment's mActivities list directly, so that list must exist before the
         * adapter is asked for rows.
         */
        public class ActivitiesAdapter extends BaseAdapter {
            private Context mContext;

            public ActivitiesAdapter(Context context) {
                mContext = context;
            }

            @Override
            public int getCount() {
                return mActivities.size();
            }

            @Override
            public Object getItem(int position) {
                return mActivities.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Rows have no stable id; clicks resolve items by position.
                return 0;
            }

            /**
             * Turns a numeric price into display text: 0 gives "免费", a value below 1 gives a 折
             * discount such as 0.8 giving "0.8折", and any other value gives a ￥ amount such as 25
             * giving "￥25.0", because float concatenation keeps one decimal.
             */
            private String formatPrice(float price) {
                String priceDesc;
                if (price == 0) {
                    priceDesc = "免费";
                } else if (price < 1) {
                    priceDesc = price + "折";
                } else {
                    priceDesc = "￥" + price;
                }
                return priceDesc;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is reused when given, so every field below is set on each call to
                // avoid showing values from a previous row.
                ActivityEntity activityEntity = (ActivityEntity) getItem(position);
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_item, parent, false);
                }

                ((TextView) convertView.findViewById(R.id.activity_title)).setText(activityEntity.title);
                // The p and sp strings must parse as floats; a non-numeric value throws out of
                // getView.
                String price = formatPrice(Float.parseFloat(activityEntity.price));
                String normalPrice = formatPrice(Float.parseFloat(activityEntity.normalPrice));

                // The strike-through is applied only when the normal price is not free.
                if (normalPrice.contains("免费")) {
                    ((TextView) convertView.findViewById(R.id.normal_price)).setText(normalPrice);
                } else {
                    ((TextView) convertView.findViewById(R.id.normal_price)).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    ((TextView) convertView.findViewById(R.id.normal_price)).setText(normalPrice);
                }
                // A current price that is not free gets the "现价" prefix; the free label is shown
                // as it is.
                if (price.contains("免费")) {
                    ((TextView) convertView.findViewById(R.id.price)).setText(price);
                } else {
                    ((TextView) convertView.findViewById(R.id.price)).setText("现价" + price);
                }

                ((NetworkImageView) convertView.findViewById(R.id.activity_image)).setImageUrl("http://api.service.example/v1/image/show?id=" + activityEntity.imageUrl,
                        RequestHelper.getInstance(mContext).getImageLoader());

                // Zero registrations clear the text, so a recycled view does not keep an old
                // count.
                if (activityEntity.regCount > 0) {
                    ((TextView) convertView.findViewById(R.id.registered_count)).setText(String.valueOf(activityEntity.regCount) + "人已报名");
                } else
                    ((TextView) convertView.findViewById(R.id.registered_count)).setText("");

                return convertView;
            }
        }

        private View mView;

        /**
         * 1-based page of the last request; pull-down resets it, pull-up raises it, and a failed
         * request lowers it while it is above 1.
         */
        private int currentPage = 1;

        /**
         * Shared by the adapter and the load callbacks; created in onCreateView before the first
         * load.
         */
        private List<ActivityEntity> mActivities;

        private ActivitiesAdapter adapter;

        private PullToRefreshListView mListView;

        private ProgressDialog progressDialog;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            mView = inflater.inflate(R.layout.fragment_activities, container, false);
            // Shown just before the first load and dismissed by either response callback.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.waiting));
            progressDialog.setCancelable(true);

            mListView = (PullToRefreshListView) mView.findViewById(R.id.activities);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    ActivityEntity activityEntity = (ActivityEntity) parent.getAdapter().getItem(position);
                    Intent intent = new Intent(getActivity(), ActivityDetailActivity.class);
                    intent.putExtra("ACTIVITY_ID", activityEntity.id);
                    startActivity(intent);
                }
            });
            // BOTH enables pull-down to reload page 1 and pull-up to fetch the next page.
            mListView.setMode(PullToRefreshBase.Mode.BOTH);
            mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                @Override
                public void onPullDownToRefresh(
                        PullToRefreshBase<ListView> refreshView) {
                    // Resets to page 1; the response handler clears the old rows when it sees page
                    // 1, so they stay visible until new data arrives.
                    currentPage = 1;
                    load(currentPage);
                }

                @Override
                public void onPullUpToRefresh(
                        PullToRefreshBase<ListView> refreshView) {
                    currentPage++;
                    load(currentPage);
                }
            });

            ((TextView) mView.findViewById(R.id.actionbar_title)).setText(getResources().getString(R.string.activities));
            mView.findViewById(R.id.up_indicator).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavUtils.navigateUpFromSameTask(getActivity());
                }
            });
            // AdapterView keeps only one click listener, so this one replaces the listener set
            // above and passes the id, both prices and the title as extras.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    ActivityEntity activityEntity = (ActivityEntity) parent.getAdapter().getItem(position);
                    Intent intent = new Intent(getActivity(), ActivityDetailActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("ACTIVITY_ID", activityEntity.id);
                    extras.putString("price", activityEntity.price);
                    extras.putString("normalPrice", activityEntity.normalPrice);
                    extras.putString("title", activityEntity.title);
                    intent.putExtras(extras);
                    startActivity(intent);
                }
            });

            // List and adapter are built after the listeners and before load, so the first
            // response has a list to add rows to.
            mActivities = new LinkedList<ActivityEntity>();
            adapter = new ActivitiesAdapter(getActivity());

            mListView.setAdapter(adapter);

            progressDialog.show();
            load(currentPage);

            return mView;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * Requests one page; the callbacks read currentPage, not the page argument, to decide
         * whether to clear before appending.
         */
        private void load(int page) {
            String url = "http://api.service.example/v1/partner/activities?page=" + page;
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // A missing aty key throws JSONException, which is only logged, leaving
                        // the dialog and the refresh indicator as they were.
                        JSONArray jsonActivities = response.getJSONArray("aty");
                        if (currentPage == 1) {
                            mActivities.clear();
                            adapter.notifyDataSetChanged();
                        }

                        int j = jsonActivities.length();
                        for (int i = 0; i < j; i++) {
                            // Keys map to fields: i image id, t title, id id, p price, sp normal
                            // price, view_count, and m registration count; a missing key ends the
                            // loop and keeps the rows already added.
                            JSONObject o = jsonActivities.getJSONObject(i);
                            Log.d(this, o.toString());
                            ActivityEntity activityEntity = new ActivityEntity();
                            activityEntity.imageUrl = o.getString("i");
                            activityEntity.title = o.getString("t");
                            activityEntity.id = o.getString("id");
                            activityEntity.price = o.getString("p");
                            activityEntity.normalPrice = o.getString("sp");
                            activityEntity.viewCount = o.getInt("view_count");
                            activityEntity.regCount = o.getInt("m");
                            mActivities.add(activityEntity);
                        }

                        adapter.notifyDataSetChanged();
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        mListView.onRefreshComplete();

                    } catch (JSONException ex) {
                        Log.d(this, ex.getMessage());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(this, error.getMessage());
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    mListView.onRefreshComplete();
                    // Undoes the pull-up increment so the next pull-up retries the same page.
                    if (currentPage > 1) {
                        currentPage--;
                    }
                    // The fragment may be detached by the time the callback arrives, and
                    // getActivity then returns null.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.connect_network_fail, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Uses the host activity as context; load runs from onCreateView or a pull, while the
            // fragment is attached.
            RequestHelper.getInstance(getActivity()).addToRequest(request);
        }

    }

    /**
     * Row model for one activity; price and normalPrice stay strings and are parsed to floats only
     * when a row is bound.
     */
    public static class ActivityEntity {
        public String title;
        public String id;
        public String imageUrl;
        public String price;
        public String normalPrice;
        public int viewCount;
        public int regCount;
    }
}
