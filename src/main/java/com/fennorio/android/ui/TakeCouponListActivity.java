/*
 * Shows a list of coupons grouped into time slots, with a pull-to-refresh list, a header row of
 * slot cells and an image carousel. The first request fetches the slot sequence, and
 * SeriesResponseProcessor fills series and then calls createSeriesHeader. That method builds the
 * header and picks the first or second slot based on the current hour. loadCoupons then requests
 * one page of the chosen slot, and CouponsListResponseProcessor appends the results to coupons,
 * which TakeCouponListAdapter renders. currentIndex and mPage hold the slot and page shared by the
 * pull handlers, the header clicks and the response handlers.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.fennorio.android.R;
import com.fennorio.android.entity.FocusImage;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.RequestHelper;
import com.fennorio.android.util.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TakeCouponListActivity extends BaseActivity {
  /**
   * Number of slot cells that fit across the screen; cellWidth is the screen width divided by
   * this.
   */
  private static final int SIZE = 2;

  /**
   * Index into series of the slot whose coupons are listed; pull-down and pull-up reload this
   * slot.
   */
  private int currentIndex = 0;

  /**
   * Slot index loaded when the header row is tapped; the indicator_wrapper click loads the slot
   * one before it.
   */
  private int selectedIndex = 1;

  /**
   * Filled once from the "timeseq" response before the header is built; loadCoupons returns early
   * for any index not yet present.
   */
  private List<SerieItem> series = new ArrayList<SerieItem>();

  private CouponsListResponseProcessor couponsListResponseProcessor = new CouponsListResponseProcessor();

  private int screenWidth;
  private LinearLayout seriesWrapper;

  private int cellWidth;

  /**
   * Count of entries in the last "timeseq" array parsed.
   */
  private int size;

  private int totalWidth;

  private ScrollBar scroll;

  public List<Coupon> coupons = new ArrayList<Coupon>();

  private PullToRefreshListView listView;

  private TakeCouponListAdapter mAdapter;

  /**
   * Page number within the current slot, starting at 1; pull-up increments it, and pull-down or a
   * slot switch resets it to 1.
   */
  private int mPage = 1;

  /**
   * 请求优惠券服务的接口
   */
  private String mUrl = "";

  /**
   * 优惠券请求参数
   */
  // 城市
  private String mCid = "";

  /**
   * Sets up the list and the click handlers, then starts the slot-sequence and carousel requests;
   * coupon loading waits until the slot response arrives.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_take_coupon_list);
    Authenticator authenticator = Authenticator.getInstance(this);
    listView = (PullToRefreshListView) findViewById(R.id.list);
    // BOTH enables pull-down to reload from page 1 and pull-up to fetch the next page.
    listView.setMode(Mode.BOTH);
    OnRefreshListener2<ListView> listener = new OnRefreshListener2<ListView>() {
      @Override
      public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Resetting the page and clearing coupons before the request keeps the reloaded page from
        // being appended after the old entries.
        mPage = 1;
        coupons.clear();
        loadCoupons(currentIndex, mPage);
        if (mAdapter != null) {
          mAdapter.notifyDataSetChanged();
        }
      }

      @Override
      public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // The error handler decrements this again when the request fails, so the next pull-up
        // retries the same page.
        mPage += 1;
        loadCoupons(currentIndex, mPage);
      }

    };
    listView.setOnRefreshListener(listener);
    SeriesResponseProcessor seriesResponseProcessor = new SeriesResponseProcessor();
    mUrl = "http://api.shop.example/v1/shop/servicecoupon";
    mCid = authenticator.getCityId();
    // Uses t=0 and the starting page; the response is read only for its "timeseq" array, which
    // defines the slots.
    JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, mUrl + "?c=" + mCid + "&t=0" + "&p=" + mPage,
        null, seriesResponseProcessor, seriesResponseProcessor);
    RequestHelper.getInstance(this).addToRequest(req);

    Display display = getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    screenWidth = size.x;

    // For example, a 1080-pixel-wide screen gives cellWidth 540 and totalWidth 540 × 24 = 12960.
    cellWidth = screenWidth / SIZE;
    totalWidth = cellWidth * (12 * SIZE);

    seriesWrapper = (LinearLayout) findViewById(R.id.series);
    scroll = (ScrollBar) findViewById(R.id.scroll);

    findViewById(R.id.up_indicator).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    // Tapping the header row switches to the slot at selectedIndex: it clears the list, loads page
    // 1 and moves the highlight to the second indicator.
    seriesWrapper.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        try {

          // With no network, Utils.switchToNerWork is called instead, and the list and
          // currentIndex stay unchanged.
          if (Utils.isNetWorkAvailable(TakeCouponListActivity.this)) {
            if (coupons.size() != 0) {
              coupons.clear();
              if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
              }
            }
            mPage = 1;
            loadCoupons(selectedIndex, 1);
            currentIndex = selectedIndex;
            addIndicator(R.id.indicator_wrapper, R.color.grab_coupon_time_series_background);
            addIndicator(R.id.indicator_wrapper2, R.color.grab_coupon_indicator_background);
          } else {
            Utils.switchToNerWork(TakeCouponListActivity.this);
          }
        } catch (Exception e) {
          System.out.println(e.toString());
        }
      }
    });
    // Mirror of the header handler for the slot before selectedIndex, moving the highlight back to
    // the first indicator.
    findViewById(R.id.indicator_wrapper).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        try {

          if (Utils.isNetWorkAvailable(TakeCouponListActivity.this)) {
            if (coupons.size() != 0) {
              coupons.clear();
              if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
              }
            }
            mPage = 1;
            loadCoupons(selectedIndex - 1, 1);
            currentIndex = selectedIndex - 1;
            addIndicator(R.id.indicator_wrapper2, R.color.grab_coupon_time_series_background);
            addIndicator(R.id.indicator_wrapper, R.color.grab_coupon_indicator_background);
          } else {
            Utils.switchToNerWork(TakeCouponListActivity.this);
          }
        } catch (Exception e) {
          System.out.println(e.toString());
        }
      }
    });
    // Adds the first cell-width indicator before any slot is chosen; createSeriesHeader may later
    // move the highlight.
    addIndicator();
    appendCarousel();
  }

  /**
   * Fetches focus images for the city stored in preferences and, if any are returned, hands them
   * to HomeImageCarousel to drive the pager.
   */
  private void appendCarousel() {
    final ViewPager pager = (ViewPager) findViewById(R.id.pager);
    // The stored "cid" is used when present; otherwise this literal default is sent.
    String cid = getSharedPreferences("com.fennorio.android", MODE_PRIVATE).getString("cid", "4eb2cf1d03640bdb09167520");
    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
        "http://api.shop.example/v1/shop/focus?t=index_coupon&c=" + cid, null, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        try {
          List<FocusImage> focusImages = new LinkedList<FocusImage>();
          JSONArray entries = response.getJSONArray("data");
          int len = entries.length();
          for (int i = 0; i < len; i++) {
            JSONObject o = entries.getJSONObject(i);
            // Each entry must have "p", "a" and "d"; a missing key throws, and the JSONException
            // catch leaves no carousel.
            FocusImage focusImage = new FocusImage(o.getString("p"), o.getString("a"), o.getJSONObject("d"));
            focusImages.add(focusImage);
          }
          // An empty "data" array creates no carousel, so the pager keeps whatever the layout
          // gives it.
          if (focusImages.size() > 0) {
            new HomeImageCarousel(TakeCouponListActivity.this, pager, focusImages);
          }
        } catch (JSONException e) {
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {

      }
    });
    RequestHelper.getInstance(this).addToRequest(jsonObjectRequest);
  }

  /**
   * Builds one fixed-width header cell with the slot's hour in 16sp text above its status text in
   * 11sp.
   */
  private LinearLayout createCell(int width, final SerieItem tag, int i) {
    final LinearLayout wrapper = new LinearLayout(this);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);

    wrapper.setBackgroundColor(getResources().getColor(R.color.grab_coupon_time_series_background));
    params.gravity = Gravity.CENTER;
    wrapper.setGravity(Gravity.CENTER);
    wrapper.setLayoutParams(params);
    wrapper.setOrientation(LinearLayout.VERTICAL);
    TextView tv = new TextView(this);
    tv.setGravity(Gravity.CENTER);
    tv.setText(tag.hour);
    tv.setTextSize(16);
    tv.setHighlightColor(getResources().getColor(R.color.white_color));
    tv.setTextColor(getResources().getColor(R.color.white_color));
    wrapper.addView(tv);
    TextView status = new TextView(this);
    status.setGravity(Gravity.CENTER);
    status.setText(tag.text);
    status.setTextSize(11);
    status.setHighlightColor(getResources().getColor(R.color.white_color));
    status.setTextColor(getResources().getColor(R.color.white_color));
    wrapper.addView(status);
    return wrapper;
  }

  /**
   * Queues a request for one page of the slot at index; the response goes to
   * couponsListResponseProcessor, which appends to coupons.
   */
  private void loadCoupons(int index, int page) {
    // Before the slot response arrives series is empty, so a pull only ends the refresh spinner
    // and resets the page to 1.
    if (index >= series.size()) {
      mPage = 1;
      listView.onRefreshComplete();
      return;
    }
    Authenticator authenticator = Authenticator.getInstance(this);
    String cid = authenticator.getCityId();
    // Sends the city id, the slot's datetime value as t, and the page number.
    JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, "http://api.shop.example/v1/shop/servicecoupon"
        + "?c=" + cid + "&t=" + series.get(index).datetime + "&p=" + page, null, couponsListResponseProcessor,
        couponsListResponseProcessor);
    System.out.println("urlhttp://api.shop.example/v1/shop/servicecoupon" + "?c=" + cid + "&t="
        + series.get(index).datetime + "&p=" + page);
    RequestHelper.getInstance(this).addToRequest(req);
  }

  /**
   * A single instance handles every coupon-page response, appending to the shared coupons list and
   * ending the pull-to-refresh state.
   */
  private class CouponsListResponseProcessor implements Response.ErrorListener, Response.Listener<JSONObject> {
    @Override
    public void onErrorResponse(VolleyError error) {
      listView.onRefreshComplete();
      // Rolls back the pull-up increment so a failed page is requested again instead of skipped;
      // page 1 stays 1.
      if (mPage > 1) {
        mPage--;
      }
      showToast(getString(R.string.connect_network_fail));
    }

    @Override
    public void onResponse(JSONObject response) {
      try {
        JSONArray entries = response.getJSONArray("data");
        int len = entries.length();
        // Each entry needs all nine keys; a missing one throws and stops the loop, leaving entries
        // added before it in the list.
        for (int i = 0; i < len; i++) {
          JSONObject o = entries.getJSONObject(i);
          System.out.println("抢券的详情" + o.toString());
          Coupon coupon = new Coupon();
          coupon.amount = o.getString("m");
          coupon.name = o.getString("n");
          coupon.id = o.getString("i");
          coupon.expire = o.getString("e");
          coupon.title = o.getString("st");
          coupon.precent = o.getString("sv");
          coupon.url = o.getString("p");
          coupon.button = o.getString("b");
          coupon.singlePrice = o.getString("pm");
          coupons.add(coupon);
        }
        // Shows the placeholder only when no coupons are held at all, counting earlier pages as
        // well as this one.
        if (coupons.size() > 0) {
          findViewById(R.id.placeholder).setVisibility(View.GONE);
        } else {
          findViewById(R.id.placeholder).setVisibility(View.VISIBLE);
        }
        // The adapter is created lazily on the first successful response and then reused, since it
        // reads coupons directly.
        if (mAdapter == null) {
          mAdapter = new TakeCouponListAdapter();
          listView.setAdapter(mAdapter);
        }
      } catch (JSONException e) {
        Log.d(this, e.getMessage());
      }
      // This runs outside the try block, so the list refreshes and the spinner stops even after a
      // parse error.
      if (mAdapter != null) {
        mAdapter.notifyDataSetChanged();
      }
      listView.onRefreshComplete();
    }
  }

  /**
   * Renders coupons through a view-holder pattern; each row opens the coupon's detail screen.
   */
  public class TakeCouponListAdapter extends BaseAdapter {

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
      // Every row reports the same id, 0.
      return 0;
    }

    /**
     * Reuses convertView and its CouponItemHolder when given one; otherwise it inflates
     * coupon_list_item and caches its child views in a new holder.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final Coupon coupon = (Coupon) getItem(position);
      CouponItemHolder holder = null;
      if (convertView == null) {
        convertView = View.inflate(TakeCouponListActivity.this, R.layout.coupon_list_item, null);
        holder = new CouponItemHolder();
        holder.statusDetail = (TextView) convertView.findViewById(R.id.status_detail);
        holder.title = (TextView) convertView.findViewById(R.id.title);
        holder.price = (TextView) convertView.findViewById(R.id.price);
        holder.imageView = (NetworkImageView) convertView.findViewById(R.id.image);
        holder.status = (TextView) convertView.findViewById(R.id.status_button);
        convertView.setTag(holder);
      } else {
        holder = (CouponItemHolder) convertView.getTag();
      }
      Coupon c = coupons.get(position);
      String buttonText = c.button;
      System.out.println(buttonText);
      // The image URL is set as the tag just before it is compared, so the branch below runs for
      // every row.
      holder.imageView.setTag(coupon.url);
      holder.title.setText(coupon.name);
      if (holder.imageView.getTag() != null && holder.imageView.getTag().equals(coupon.url)) {
        holder.imageView.setImageUrl(coupon.url, RequestHelper.getInstance(TakeCouponListActivity.this)
            .getImageLoader());
        holder.status.setText(buttonText);
        // The button turns gray for any label other than this literal, which gets the highlight
        // color instead.
        if (!buttonText.equals("马上抢")) {
          holder.status.setBackgroundColor(getResources().getColor(R.color.gray));
        } else {
          holder.status.setBackgroundColor(getResources().getColor(R.color.highlight_text_color));
        }
      }
      // When the button shows this literal the status line is blanked; for any other label it
      // shows the coupon title.
      if (!"未开始".equals(coupon.button)) {
        holder.statusDetail.setText(coupon.title);
      } else {
        holder.statusDetail.setText("");
      }
      holder.price.setText(coupon.amount);

      holder.imageView.setImageUrl(coupon.url,
          RequestHelper.getInstance(TakeCouponListActivity.this).getImageLoader());
      // A new listener is attached on every bind, so a recycled row opens the coupon it currently
      // shows.
      convertView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(TakeCouponListActivity.this, TakeCouponDetailActivity.class);
          intent.putExtra("title", coupon.name);
          intent.putExtra("id", coupon.id);
          intent.putExtra("url", coupon.url);
          startActivity(intent);
        }
      });

      return convertView;
    }
  }

  /**
   * Adds one cell per slot, then picks the slot from the current hour and loads its first page. It
   * scrolls the header to that slot's cell.
   */
  private void createSeriesHeader() {
    SimpleDateFormat ft = new SimpleDateFormat("HH");
    String s = ft.format(new Date());
    String hour = s + ":" + "00";
    int index = 0;
    Time t = new Time();
    t.setToNow();
    int currentHour = t.hour;
    for (int i = 0; i < series.size(); i++) {
      SerieItem item = series.get(i);
      seriesWrapper.addView(createCell(cellWidth, item, i));
    }
    int pos = 0;
    // Hours 0 to 15 select the first slot at scroll offset 0; from 16:00 the second slot is
    // selected. For example, at 17:00 with cellWidth 540 the offset is 540 and loadCoupons(1, 1)
    // runs.
    if (currentHour >= 0 && currentHour < 16) {
      pos = index * cellWidth;
      loadCoupons(0, 1);
      index = 0;
    } else {
      index = 1;
      pos = index * cellWidth;
      addIndicator(R.id.indicator_wrapper, R.color.grab_coupon_time_series_background);
      addIndicator(R.id.indicator_wrapper2, R.color.grab_coupon_indicator_background);
      loadCoupons(1, 1);
    }
    currentIndex = index;
    final int pos2 = pos;
    // The scroll runs 100 ms later on the main thread, after the cells added above.
    new Handler().postDelayed(new Runnable() {

      @Override
      public void run() {
        scroll.scrollTo(pos2, 0);
      }
    }, 100);
  }

  /**
   * Adds one half-transparent, cell-wide highlight to indicator_wrapper without clearing it first.
   */
  private void addIndicator() {
    TextView tv = new TextView(this);
    LayoutParams params = new LayoutParams(cellWidth, LayoutParams.MATCH_PARENT);

    tv.setBackgroundColor(getResources().getColor(R.color.grab_coupon_indicator_background));
    tv.setLayoutParams(params);
    tv.setGravity(Gravity.CENTER);
    tv.setAlpha(0.5f);
    tv.setTextColor(getResources().getColor(R.color.white_color));
    ((LinearLayout) findViewById(R.id.indicator_wrapper)).addView(tv);
  }

  /**
   * Clears the given wrapper and puts one cell-wide, half-transparent view of the given color in
   * it; the click handlers call it in pairs to move the highlight between the two wrappers.
   */
  private void addIndicator(int id, int color) {
    ((LinearLayout) findViewById(id)).removeAllViews();
    TextView tv = new TextView(this);
    LayoutParams params = new LayoutParams(cellWidth, LayoutParams.MATCH_PARENT);

    tv.setBackgroundColor(getResources().getColor(color));
    tv.setLayoutParams(params);
    tv.setGravity(Gravity.CENTER);
    tv.setAlpha(0.5f);
    tv.setTextColor(getResources().getColor(R.color.white_color));
    ((LinearLayout) findViewById(id)).addView(tv);
  }

  /**
   * One header slot: the hour and status shown in its cell, and the datetime sent as t when
   * loading its coupons.
   */
  private static class SerieItem {
    public String hour = null;
    public String text = null;
    public String datetime = null;

    SerieItem(String hour, String text, String datetime) {
      this.hour = hour;
      this.text = text;
      this.datetime = datetime;
    }
  }

  /**
   * One coupon row, holding all nine fields as the strings read from the response.
   */
  public class Coupon {
    public String amount;
    public String name;
    public String id;
    public String expire;
    public String title;
    public String precent;
    public String url;
    public String button;
    public String singlePrice;

  }

  /**
   * Child views of a coupon row, cached on the row view as its tag so rebinding skips
   * findViewById.
   */
  private static class CouponItemHolder {

    public TextView statusDetail;
    public TextView title;
    public NetworkImageView imageView;
    public TextView price;
    public TextView status;
  }

  /**
   * Parses the slot sequence from the first request and builds the header from it.
   */
  private class SeriesResponseProcessor implements Response.ErrorListener, Response.Listener<JSONObject> {

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onResponse(JSONObject response) {
      try {
        JSONArray seq = response.getJSONArray("timeseq");

        // Stores the count in the field, and series receives one entry per element, so series can
        // grow if this handler runs again.
        size = seq.length();
        for (int i = 0; i < size; i++) {
          JSONArray item = seq.getJSONArray(i);
          SerieItem si;
          // A two-element entry becomes a slot with empty hour, text and datetime; any other
          // length must have at least three strings.
          if (item.length() == 2) {
            si = new SerieItem("", "", "");
          } else {
            si = new SerieItem(item.getString(0), item.getString(1), item.getString(2));
          }

          series.add(si);
        }
        // Runs only after the whole array parses; a JSONException skips it, leaving the header
        // empty and no coupons loaded.
        createSeriesHeader();
      } catch (JSONException e) {
      }
    }

  }

  /**
   * Closes the analytics page view that onResume opened for this screen.
   */
  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPageEnd("TakeCouponListActivity");
    MobclickAgent.onPause(this);
  }

  /**
   * Opens the analytics page view under this screen's name; onPause closes it.
   */
  @Override
  protected void onResume() {
    super.onResume();
    MobclickAgent.onPageStart("TakeCouponListActivity");
    MobclickAgent.onResume(this);
  }
}
