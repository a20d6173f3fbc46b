/*
 * Builds the home screen: it inflates the layout, binds the entry buttons to other screens and,
 * when the network is up, fetches the weather, the first coupon and the focus images over Volley.
 * onCreateView reads the stored cid and the RequestHelper singleton, then calls initView, which
 * looks up the views, binds the listeners and calls judgeLoad; judgeLoad either shows the offline
 * panel or calls startwork. The weather text picks an action-bar icon, the coupon's end time
 * starts a once-per-second countdown on the handler, and the focus images fill a list handed to
 * HomeImageCarousel. onResume repeats judgeLoad, so the weather and coupon requests are sent again
 * on each resume, while flag limits the focus request to one per fragment instance.
 */
package com.fennorio.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.fennorio.android.R;
import com.fennorio.android.base.BaseFragment;
import com.fennorio.android.entity.FocusImage;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.RequestHelper;
import com.fennorio.android.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment{

	/**
	 * Root of the inflated layout; every findViewById in this class goes through it, so it must be
	 * set in onCreateView before initView runs.
	 */
	private View view;
	private LinearLayout ll_home_scan;// 扫描入口
	/**
	 * Id sent with the coupon request; it is read from preferences in onCreateView, with a fixed
	 * fallback when none is stored.
	 */
	private String cid;

	// 主界面的图片轮换
	private ViewPager mViewPager;
	/**
	 * Holds the coupon countdown text that updateTimer rewrites every second.
	 */
	private TextView mTime = null;

	private TextView mWeather;
	private ImageView mImageView;
	/**
	 * Collects the focus images parsed from the focus response; it is only appended to and never
	 * cleared, so it depends on loadFocusImage running once.
	 */
	private List<FocusImage> focusImages = new LinkedList<>();
	private RequestHelper requestHelper;
	private LinearLayout ll_home_middle;
	private LinearLayout ll_nonet_show;
	/**
	 * Counts focus loads: startwork calls loadFocusImage only while this is 0 and then raises it,
	 * so repeated startwork calls from onResume do not rebuild the carousel.
	 */
	int flag = 0;
	/**
	 * Page name reported to MobclickAgent in onResume and onPause; both calls must use the same
	 * value to pair up.
	 */
	private final String mPageName = "HomeFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Same preferences file that startwork and loadFocusImage read.
		SharedPreferences settings = getActivity().getSharedPreferences(
				"com.fennorio.android", Context.MODE_PRIVATE);
		cid = settings.getString("cid",
				"4eb2cf1d03640bdb09167520");
		requestHelper = RequestHelper.getInstance(getActivity());

		view = inflater.inflate(R.layout.activity_home, container, false);
		// initView may call startwork, which uses cid and requestHelper, so both are read before
		// it runs.
		initView();
		return view;
	}

	/**
	 * Queues the weather and first-coupon requests through RequestHelper and, on the first call
	 * only, the focus-image request; the responses arrive later on the listeners below, which
	 * write into views found by findViewWithId.
	 */
	public void startwork() {
		SharedPreferences settings = getActivity().getSharedPreferences(
				"com.fennorio.android", Context.MODE_PRIVATE);
		String city = settings.getString("city",
				"武汉");
		// Encodes the city for the query string; if encoding throws, city keeps the raw stored
		// value read just above.
		try {
			city = URLEncoder.encode(
					settings.getString("city",
							"武汉"), "utf-8");
		} catch (Exception e) {

		}

		String weatherRequestUrl = "http://api.carapp.example/v1/fennorio/weather?cn=" + city;

		final String requestUrl = "http://api.carapp.example/v1/service/firstcoupon?c=" + cid;

		JsonObjectRequest weatherRequest = new JsonObjectRequest(Method.GET,
				weatherRequestUrl, null,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.d(this, response.toString());
						try {
							// Expects data.weather and data.temp; a missing key throws
							// JSONException, caught below, which leaves both the text and the icon
							// unchanged.
							JSONObject json = response.getJSONObject("data");
							// The label shows the weather text immediately followed by the
							// temperature, with no separator.
							mWeather.setText(json.getString("weather")
									+ json.getString("temp"));
							// Picks the icon by exact match on the weather text; all four haze
							// levels share one drawable, two fog values share weather_qingwu, and
							// any unlisted text falls to the default icon.
							switch (json.getString("weather")) {
							case "晴":
								mImageView
										.setImageResource(R.drawable.weather_qing);
								break;
							case "多云":
								mImageView
										.setImageResource(R.drawable.weather_duoyun);
								break;
							case "阴":
								mImageView
										.setImageResource(R.drawable.weather_yintian);
								break;
							case "阵雨":
								mImageView
										.setImageResource(R.drawable.weather_zhenyu);
								break;
							case "雷阵雨":
								mImageView
										.setImageResource(R.drawable.weather_leizhenyu);
								break;
							case "雷阵雨伴有冰雹":
								mImageView
										.setImageResource(R.drawable.weather_leizhenyujiabingbao);
								break;
							case "雨夹雪":
								mImageView
										.setImageResource(R.drawable.weather_yujiaxue);
								break;
							case "小雨":
								mImageView
										.setImageResource(R.drawable.weather_xiaoyu);
								break;
							case "中雨":
								mImageView
										.setImageResource(R.drawable.weather_zhongyu);
								break;
							case "大雨":
								mImageView
										.setImageResource(R.drawable.weather_dayu);
								break;
							case "暴雨":
								mImageView
										.setImageResource(R.drawable.weather_baoyu);
								break;
							case "大暴雨":
								mImageView
										.setImageResource(R.drawable.weather_dabaoyu);
								break;
							case "特大暴雨":
								mImageView
										.setImageResource(R.drawable.weather_tedabaoyu);
								break;
							case "阵雪":
								mImageView
										.setImageResource(R.drawable.weather_zhenxue);
								break;
							case "小雪":
								mImageView
										.setImageResource(R.drawable.weather_xiaoxue);
								break;
							case "中雪":
								mImageView
										.setImageResource(R.drawable.weather_zhongxue);
								break;
							case "大雪":
								mImageView
										.setImageResource(R.drawable.weather_daxue);
								break;
							case "暴雪":
								mImageView
										.setImageResource(R.drawable.weather_baoxue);
								break;
							case "雾":
								mImageView
										.setImageResource(R.drawable.weather_qingwu);
								break;
							case "冻雨":
								mImageView
										.setImageResource(R.drawable.weather_dongyu);
								break;
							case "沙尘暴":
								mImageView
										.setImageResource(R.drawable.weather_shachengbao);
								break;
							case "小到中雨":
								mImageView
										.setImageResource(R.drawable.weather_xiaodaozhongyu);
								break;
							case "中到大雨":
								mImageView
										.setImageResource(R.drawable.weather_zhongdaodayu);
								break;
							case "大到暴雨":
								mImageView
										.setImageResource(R.drawable.weather_dadaobaoyu);
								break;
							case "暴雨到大暴雨":
								mImageView
										.setImageResource(R.drawable.weather_baoyudaodabaoyu);
								break;
							case "大暴雨到特大暴雨":
								mImageView
										.setImageResource(R.drawable.weather_dabaoyudaotedabaoyu);
								break;
							case "小到中雪":
								mImageView
										.setImageResource(R.drawable.weather_xiaodaozhongxue);
								break;
							case "中到大雪":
								mImageView
										.setImageResource(R.drawable.weather_zhongdaodaxue);
								break;
							case "大到暴雪":
								mImageView
										.setImageResource(R.drawable.weather_dadaobaoxue);
								break;
							case "强沙尘暴":
								mImageView
										.setImageResource(R.drawable.weather_qiangshachengbao);
								break;
							case "轻雾":
								mImageView
										.setImageResource(R.drawable.weather_qingwu);
								break;
							case "浓雾":
								mImageView
										.setImageResource(R.drawable.weather_nongwu);
								break;
							case "强浓雾":
								mImageView
										.setImageResource(R.drawable.weather_qiangnongwu);
								break;
							case "轻微霾":
								mImageView
										.setImageResource(R.drawable.weather_qingweimai);
								break;
							case "轻度霾":
								mImageView
										.setImageResource(R.drawable.weather_qingweimai);
								break;
							case "中度霾":
								mImageView
										.setImageResource(R.drawable.weather_qingweimai);
								break;
							case "重度霾":
								mImageView
										.setImageResource(R.drawable.weather_qingweimai);
								break;
							default:
								mImageView
										.setImageResource(R.drawable.weather_touming);
							}
						} catch (JSONException e) {
							Log.d(this, e.getMessage());
						}
					}
				}, new ErrorListener() {
					// Network errors are ignored, so the weather label keeps whatever it showed
					// before.
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});

		JsonObjectRequest firstCouponRequest = new JsonObjectRequest(
				Method.GET, requestUrl, null,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.d(this, response.toString());
						try {
							// Only the first coupon is used; an empty data array throws
							// JSONException here, which is swallowed, so the coupon image and
							// countdown stay as they were.
							JSONArray jsonArray = response.getJSONArray("data");
							JSONObject o = jsonArray.getJSONObject(0);
							String till = o.getString("time");
							String url = o.getString("image");

							// time must match the yyyy-MM-dd HH:mm:ss pattern used in
							// couponTiming, or no countdown starts.
							couponTiming(till, url);

						} catch (JSONException e) {
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});
		// Both requests run asynchronously and may complete in either order; their listeners touch
		// different views.
		RequestHelper.getInstance(getActivity()).addToRequest(weatherRequest);
		RequestHelper.getInstance(getActivity()).addToRequest(
				firstCouponRequest);
		if (flag == 0) {
			loadFocusImage();
			flag++;
		}

	}

	/**
	 * End time of the current coupon, shared by couponTiming and updateTimer; while it is null the
	 * timer does nothing.
	 */
	private Date tillDate;

	/**
	 * Shows the coupon image through the shared ImageLoader and restarts the countdown to
	 * datetime. Calling removeCallbacks before postDelayed keeps a single timer chain even when
	 * startwork runs again on resume. If the time cannot be parsed, tillDate keeps its previous
	 * value.
	 */
	private void couponTiming(String datetime, String imageUrl) {
		final NetworkImageView im = (NetworkImageView) view
				.findViewById(R.id.coupon_image);
		im.setImageUrl(imageUrl,
				RequestHelper.getInstance(getActivity()).getImageLoader());

		final SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		try {
			tillDate = format.parse(datetime);
			handler.removeCallbacks(updateTimer);
			handler.postDelayed(updateTimer, 1000);
		} catch (ParseException e) {
		}
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment; updateTimer is posted
	 * through it and writes to mTime from that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Ticks once per second: it writes the remaining time and reposts itself. The chain ends when
	 * tillDate is null or the fragment has no view, so it stops after the view is destroyed.
	 */
	private Runnable updateTimer = new Runnable() {
		public void run() {
			synchronized (this) {
				if (tillDate != null && getView() != null) {
					// Both times are truncated to whole seconds before subtracting; for example,
					// tillDate at 10 500 ms and now at 9 999 ms give 10 − 9 = 1 second left.
					final long till = tillDate.getTime() / 1000;
					final long now = System.currentTimeMillis() / 1000;
					final long delta = till - now;

					mTime.setText(split(delta));
					// Reschedules itself for as long as tillDate is set and the view lives.
					handler.postDelayed(this, 1000);

				}
			}
		}
	};

	/**
	 * Formats a second count as hours, minutes and seconds separated by " : ". Example: 3725 gives
	 * h = 1, m = (3725 − 3600) / 60 = 2 and s = 3725 − 3600 − 120 = 5, so the result is "01 : 02 :
	 * 05". Hours of 100 or more keep all their digits.
	 */
	private String split(long seconds) {
		final int hourSeconds = 3600;
		final int minuteSeconds = 60;
		int h = (int) seconds / hourSeconds;
		int m = (int) (seconds - h * hourSeconds) / minuteSeconds;
		int s = (int) (seconds - h * hourSeconds - m * minuteSeconds);

		String hours = h + "";
		String minutes = m + "";
		String secondsString = s + "";
		// Only single-character values are padded to two; longer ones pass through unchanged.
		hours = hours.length() == 1 ? "0" + hours : hours;
		minutes = minutes.length() == 1 ? "0" + minutes : minutes;
		secondsString = secondsString.length() == 1 ? "0" + secondsString
				: secondsString;
		return hours + " : " + minutes + " : " + secondsString;
	}

	/**
	 * Wires each entry point on the home layout to the screen it opens; it must run after
	 * findViewWithId so that ll_home_scan is set.
	 */
	private void bindListener() {
		ll_home_scan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 扫描
				Intent intent = new Intent(getActivity(), CaptureActivity.class);
				startActivity(intent);
			}
		});
		view.findViewById(R.id.grab_coupon_entry).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 抢卡券
						Intent intent = new Intent(getActivity(),
								TakeCouponListActivity.class);
						startActivity(intent);
					}
				});

		view.findViewById(R.id.activity_entry_point).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 活动
						Intent intent = new Intent(getActivity(),
								ActivitiesActivity.class);
						startActivity(intent);
					}
				});

		view.findViewById(R.id.coupon_store_entry_point).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						// 积分商城
						Intent intent = new Intent(getActivity(),
								StoreActivity.class);
						startActivity(intent);
					}
				});

		view.findViewById(R.id.special_store_entry_point).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						// 特色服务
						Intent intent = new Intent(getActivity(),
								FeatureServiceActivity.class);
						startActivity(intent);
					}
				});

		// The four service entries all open PartnersActivity and differ only in the title string
		// resource and the type code, 0 to 3, passed in the extras.
		view.findViewById(R.id.wash_entry).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								PartnersActivity.class);
						final Bundle bundle = new Bundle();
						bundle.putInt("title", R.string.wash);
						bundle.putInt("type", 0);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});

		view.findViewById(R.id.decorate_entry).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								PartnersActivity.class);
						final Bundle bundle = new Bundle();
						bundle.putInt("title", R.string.decorate);
						bundle.putInt("type", 1);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});

		view.findViewById(R.id.maintain_entry).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								PartnersActivity.class);
						final Bundle bundle = new Bundle();
						bundle.putInt("title", R.string.maintain);
						bundle.putInt("type", 2);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});

		view.findViewById(R.id.fix_entry).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								PartnersActivity.class);
						final Bundle bundle = new Bundle();
						bundle.putInt("title", R.string.fix);
						bundle.putInt("type", 3);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
	}

	/**
	 * Requests the index_focus images for the stored cid; one FocusResponseProcessor handles both
	 * the success and the failure of that request.
	 */
	private void loadFocusImage() {
		SharedPreferences settings = getActivity().getSharedPreferences(
				"com.fennorio.android", Context.MODE_PRIVATE);
		String cid = settings.getString("cid",
				"");

		String url = "http://api.carapp.example/v1/fennorio/focus?t=index_focus&c=" + cid;
		FocusResponseProcessor processor = new FocusResponseProcessor();
		final JsonObjectRequest req = new JsonObjectRequest(Method.GET, url,
				null, processor, processor);
		requestHelper.addToRequest(req);
	}

	/**
	 * Turns each element of the data array into a FocusImage and starts the carousel when at least
	 * one was added.
	 */
	private class FocusResponseProcessor implements Listener<JSONObject>,
			ErrorListener {

		@Override
		public void onResponse(JSONObject response) {

			try {
				final JSONArray images = response.getJSONArray("data");
				Log.d(this, "image: " + images.toString());
				final int length = images.length();
				for (int i = 0; i < length; ++i) {
					final JSONObject o = images.getJSONObject(i);
					// A d field that is not an object is replaced by an empty JSONObject, so click
					// handlers always get an extra to query; a missing d key instead throws and
					// ends parsing.
					final Object d = o.get("d");
					JSONObject extra;
					if (!(d instanceof JSONObject)) {
						extra = new JSONObject();
					} else {
						extra = o.getJSONObject("d");
					}
					final FocusImage focusImage = new FocusImage(
							o.getString("p"), o.getString("a"), extra);
					// Entries added before a JSONException stay in the list, but the carousel is
					// not created, because the exception skips the size check.
					focusImages.add(focusImage);
				}
				if (focusImages.size() > 0) {
					Log.d(this, "instance: " + focusImages.toString());
					// The carousel object is not kept: its constructor sets the pager's adapter
					// and schedules its own sliding.
					new HomeImageCarousel(
							getActivity(), mViewPager, focusImages);
				}
			} catch (JSONException e) {
				Log.d(this, "error: " + e.getMessage());
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {

		}
	}

	/**
	 * Looks up every view field from view; it must run before bindListener and judgeLoad, which
	 * use them.
	 */
	public void findViewWithId() {
		mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
		ll_home_scan = (LinearLayout) view.findViewById(R.id.ll_home_scan);
		mTime = (TextView) view.findViewById(R.id.time);
		mImageView = (ImageView) view.findViewById(R.id.action_bar_imageview);
		mWeather = (TextView) view.findViewById(R.id.actionbar_title);
		ll_home_middle = (LinearLayout) view.findViewById(R.id.ll_home_middle);
		ll_nonet_show = (LinearLayout) view.findViewById(R.id.ll_nonet_show);
	}

	public void initView() {
		findViewWithId();
		bindListener();
		// The toast appears alongside the offline panel that judgeLoad reveals.
		if (!Utils.isNetWorkAvailable(getActivity()))
			Toast.makeText(getActivity(), "网络没有连接，请检查网络！",
					Toast.LENGTH_SHORT).show();
		judgeLoad();
	}

	/**
	 * Switches between the content area and the offline panel based on the current network state,
	 * and starts the requests when online; it runs from initView and again from every onResume.
	 */
	public void judgeLoad() {
		if (!Utils.isNetWorkAvailable(getActivity())) {
			ll_home_middle.setVisibility(View.GONE);
			ll_nonet_show.setVisibility(View.VISIBLE);
			// While offline, tapping the panel opens Wi-Fi settings if the device is still
			// offline; once the network is back it restores the content and calls startwork.
			ll_nonet_show.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!Utils.isNetWorkAvailable(getActivity())) {
						Intent intent = new Intent(
								Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
					} else {
						ll_home_middle.setVisibility(View.VISIBLE);
						ll_nonet_show.setVisibility(View.GONE);
						startwork();
					}
				}
			});
		} else {
			ll_home_middle.setVisibility(View.VISIBLE);
			ll_nonet_show.setVisibility(View.GONE);
			startwork();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with onPageStart in onResume to time the page.
		MobclickAgent.onPageEnd(mPageName);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		// Rechecks the network each time the fragment resumes, so the offline panel or fresh
		// weather and coupon data follow the current state.
		judgeLoad();
	}
}
