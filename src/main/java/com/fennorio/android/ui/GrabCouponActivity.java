/*
 * Shows coupons grouped by time slot: the activity hosts one fragment that fetches the city's time
 * slots, turns each into a pager page and labels the five slots around the current page. The
 * fragment's first request fills the shared hours list and rebuilds the pager adapter. Each page
 * then makes its own request keyed by that slot's time value and fills its pull-to-refresh list
 * with coupons. Tapping a coupon opens the detail activity with the coupon's id.
 */
package com.fennorio.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.fennorio.android.R;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.RequestHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrabCouponActivity extends BaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grab_coupon);
        // On recreation the fragment manager restores the existing fragment itself, so adding one
        // here as well would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new GrabCouponFragment())
                    .commit();
        }
    }

    /**
     * Plain data holder; the pager pages fill title, imageURL and id from the keys "n", "p" and
     * "i" of each item in the response's "data" array.
     */
    public static class Coupon {
        public String title;
        public String imageURL;
        public int inProgress;
        public String price;
        public String id;
    }

    public static class GrabCouponFragment extends Fragment {
        private View view;
        private ViewPager pager;
        /**
         * Index i of hoursTextView and hoursStatusView is one label pair; hours holds one
         * three-string entry per time slot and is the same list object the pager adapter reads.
         */
        private List<TextView> hoursTextView   = new LinkedList<TextView>();
        private List<TextView> hoursStatusView = new LinkedList<TextView>();
        private List<List<String>> hours       = new LinkedList<List<String>>();

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.fragment_grab_coupon, container, false);
            view.findViewById(R.id.up_indicator).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    NavUtils.navigateUpFromSameTask(getActivity());
                }
            });
            pager = (ViewPager) view.findViewById(R.id.coupon_list_pager);

            // Parallel to hoursStatusIds: element i of each array is the time label and status
            // label of the same slot.
            int[] hoursViewIds = new int[] {
                    R.id.hour_1,
                    R.id.hour_2,
                    R.id.hour_3,
                    R.id.hour_4,
                    R.id.hour_5
            };

            int[] hoursStatusIds = new int[] {
                    R.id.hour_1_status,
                    R.id.hour_2_status,
                    R.id.hour_3_status,
                    R.id.hour_4_status,
                    R.id.hour_5_status,
            };

            // Both id arrays hold five ids, so changed() can write at most five label pairs.
            for (int i = 0, j = hoursViewIds.length; i < j; i++) {
                hoursTextView.add((TextView) view.findViewById(hoursViewIds[i]));
                hoursStatusView.add((TextView) view.findViewById(hoursStatusIds[i]));
            }

            // Only page selection matters; each new page re-centres the slot labels on it.
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageScrollStateChanged(int state) {}

                @Override
                public void onPageSelected(int position) {
                    changed(position);
                }
            });
            return view;
        }

        /**
         * Shows up to five entries centred on position, clamped to the list ends. For position 1
         * of 10 that is entries 0..3, written to labels 0..3, and label 4 is cleared.
         */
        public void changed(int position) {
            int start = Math.max(0, position - 2);
            int end = Math.min(hours.size(), position + 3);
            List<List<String>> hs = hours.subList(start, end);
            for (int i=0, j=hs.size(); i<j; i++) {
                List<String> vals = hs.get(i);
                Log.d(this, vals.toString());
                hoursTextView.get(i).setText(vals.get(0));
                // Index 2 holds the status, which is element 1 of the raw server triple; index 1
                // holds element 2 and is used only as the page's request time.
                hoursStatusView.get(i).setText(vals.get(2));
            }
            for (int i = hs.size(); i < hoursTextView.size(); i++) {
                hoursTextView.get(i).setText("");
                hoursStatusView.get(i).setText("");
            }
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            // Runs before onCreateView, so the request starts as early as possible while the
            // response is handled later on the main thread.
            super.onCreate(savedInstanceState);
            Authenticator authenticator = Authenticator.getInstance(getActivity());
            // The city id from Authenticator limits the slot list to the user's city; the page
            // requests send it again together with a time.
            String url = "http://api.coupons.example/v1/fennorio/servicecoupon?c=" + authenticator.getCityId();

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                    url, null, new Response.Listener<JSONObject> () {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    Log.d(this, jsonObject.toString());
                    try {
                        // Each "timeseq" element is an array whose element 0 is the slot's display
                        // text.
                        JSONArray array = jsonObject.getJSONArray("timeseq");
                        for (int i=0, j=array.length(); i<j; i++) {
                            JSONArray hourArray = array.getJSONArray(i);
                            String hour = hourArray.getString(0);
                            // Slots whose element 0 is an empty string get no entry and no page.
                            if (!"".equals(hour)) {
                                List<String> vals = new LinkedList<String>();
                                vals.add(0, hour);
                                // A triple ["h","x","y"] is stored as ["h","y","x"], so the page
                                // requests send "y:00" and the status label shows "x". Shorter or
                                // longer arrays get empty strings for both.
                                if (hourArray.length() == 3) {
                                    Log.d(this, hourArray.toString());
                                    vals.add(1, hourArray.getString(2));
                                    vals.add(2, hourArray.getString(1));
                                } else {
                                    vals.add(1, "");
                                    vals.add(2, "");
                                }
                                hours.add(vals);

                                // The adapter is rebuilt and the pager re-centred after every
                                // added slot, so the final state depends only on the last pass.
                                // After five slots the current item is 5 / 2 = 2.
                                CouponSeriesPagerAdapter adapter = new CouponSeriesPagerAdapter(getActivity(), hours, pager);
                                pager.setAdapter(adapter);
                                pager.setCurrentItem(hours.size() / 2 );
                            }
                        }
                    } catch (JSONException e) {}
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {}
            });
            // Sending through RequestHelper's shared queue delivers the callbacks on the main
            // thread, where touching the pager is allowed.
            RequestHelper.getInstance(getActivity()).addToRequest(request);
        }

        /**
         * Lists one page's coupons, one row per coupon with its title and network image.
         */
        public static class CouponListAdapter extends BaseAdapter {
            private Context mContext;
            private List<Coupon> mCoupons = new LinkedList<Coupon> ();

            public CouponListAdapter(Context context, List<Coupon> coupons) {
                mContext = context;
                // Replaces the empty starting list with the caller's list itself, so getCount and
                // getItem read that list directly.
                mCoupons = coupons;
            }


            @Override
            public int getCount() {
                return mCoupons.size();
            }

            @Override
            public Object getItem(int position) {
                return mCoupons.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            /**
             * Caches the row's child views in the view tag so recycled rows skip findViewById.
             */
            class ViewHolder {
                TextView title;
                NetworkImageView imageView;
            }

            @Override
            public View getView(int position, View view, ViewGroup container) {
                Coupon coupon = (Coupon) getItem(position);
                ViewHolder holder;
                // A null view means no recycled row is available; otherwise the holder saved on
                // the row's tag is reused.
                if (view == null) {
                    holder = new ViewHolder();
                    view = LayoutInflater.from(mContext).inflate(R.layout.coupon_list_item, container, false);
                    holder.title = (TextView) view.findViewById(R.id.title);
                    holder.imageView  = (NetworkImageView) view.findViewById(R.id.image);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                holder.title.setText(coupon.title);
                holder.imageView.setImageUrl(coupon.imageURL, RequestHelper.getInstance(mContext).getImageLoader());

                // Rebound on every call because a recycled row may still carry the listener of the
                // coupon it showed before.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        Intent intent = new Intent(mContext, TakeCouponDetailActivity.class);
                        // The detail activity receives the coupon's server id under the extra key
                        // "id".
                        intent.putExtra("id", coupon.id);
                        mContext.startActivity(intent);
                    }
                });
                return view;
            }
        }

        /**
         * One page per hours entry; each page loads its coupon list for that slot's time value.
         */
        static class CouponSeriesPagerAdapter extends PagerAdapter {
            private PullToRefreshListView listView = null;
            private Context mContext;
            private ViewPager pager;
            private List<List<String>> hours;

            @Override
            public int getCount() {
                // Reads the fragment's shared hours list, so the count follows entries added after
                // construction.
                return hours.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object item) {
                // instantiateItem returns the page view itself as the key object, so identity
                // comparison is enough.
                return view == item;
            }

            public CouponSeriesPagerAdapter(Context context, List<List<String>> hours, ViewPager pager) {
                mContext = context;
                this.pager = pager;
                this.hours = hours;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page gets a fresh layout and its own network request, sent every time the
                // pager instantiates that position.
                View view = LayoutInflater.from(mContext).inflate(R.layout.coupon_list_view, container, false);
                // each page's response must fill that page's own list
                final PullToRefreshListView pageListView = (PullToRefreshListView) view.findViewById(R.id.coupon_list);

                String cid = Authenticator.getInstance(mContext).getCityId();
                Log.d(this, hours.get(position).get(1) + ":00");
                // For an entry ["h","y","x"] the query ends in "&t=y:00".
                final String url = "http://api.coupons.example/v1/fennorio/servicecoupon?" +
                                                "c=" + cid + "&t=" + hours.get(position).get(1) + ":00";
                final JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                try {
                                    Log.d(this, jsonObject.toString());
                                    // Each "data" item becomes a Coupon; a missing "n", "p" or "i"
                                    // key throws, and no coupons from that response are shown.
                                    JSONArray cs = jsonObject.getJSONArray("data");
                                    List<Coupon> coupons = new LinkedList<Coupon>();
                                    for (int i=0, j=cs.length(); i<j; i++) {
                                        Coupon c = new Coupon();
                                        JSONObject o = cs.getJSONObject(i);
                                        c.title = o.getString("n");
                                        c.imageURL = o.getString("p");
                                        c.id = o.getString("i");
                                        coupons.add(c);
                                        Log.d(this, url + ": " + cs);
                                    }
                                    // The list reached through the final local, not the listView
                                    // field, so a later page cannot receive this page's coupons.
                                    pageListView.setAdapter(new CouponListAdapter(mContext, coupons));
                                } catch (JSONException e) {
                                    Log.d(this, e.getMessage());
                                    // TODO: 处理错误
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // TODO: 处理错误
                    }
                });
                RequestHelper.getInstance(mContext).addToRequest(req);
                listView = pageListView;
                // The tag records the page's position on its root view.
                view.setTag(new Tag(position));
                pager.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object view) {
                // Removes only the view; any request still running for the page can still set an
                // adapter on the detached list.
                container.removeView((View) view);
            }

            class Tag {
                public int position;

                Tag(int position) {
                    this.position = position;
                }
            }
        }
    }
}
