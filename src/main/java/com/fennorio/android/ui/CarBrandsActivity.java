/*
 * Lists car brands fetched as JSON through Volley, grouped under letter headers, with a side
 * letter bar that jumps the list to a group. onCreate shows a progress dialog when the network is
 * up, then initView binds views and listeners and calls judgeNetLoad, which either shows a
 * reminder panel or calls startWork to send the GET request. BrandResponseProcessor dismisses the
 * dialog, rebuilds brandList, letterIndexes and the static mNames/mLetters lists, and installs a
 * new BrandsAdapter. Letter touches go through the static getIndexer, which scans mNames for a
 * list position. A tapped brand opens BrandSeriesActivity, and a RESULT_OK from it is passed
 * straight back to this activity's caller.
 */
package com.fennorio.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.fennorio.android.R;
import com.fennorio.android.ui.selfview.QuickFindSideBar;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.RequestHelper;
import com.fennorio.android.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarBrandsActivity extends BaseActivity implements QuickFindSideBar.OnTouchingLetterChangedListener {

	private QuickFindSideBar qfs_carbra_showbar;
	private TextView tv_carbra_show; 								/* 手指滑动时显示的字母*/
	private List<String> letters = new LinkedList<String>(); 		/* 首字母列表 */
	private ProgressDialog dialog;
	private FrameLayout fl_carbrands;
	private ListView listView;
	private LinearLayout ll_carbrand_remind;	
	/**
	 * Static, so it outlives the activity instance; getIndexer returns it when the touched letter
	 * is not a known group key.
	 */
	private static int oldIndex = 0; 								/* 滑动时字母对照的当前位置坐标*/
	/**
	 * mLetters holds the group keys in sorted order; mNames holds each key followed by its brand
	 * names, so an index in mNames equals a row position in brandList and the list view.
	 */
	private static List<String> mLetters = new ArrayList<String>();
	public static List<String> mNames = new ArrayList<String>();
	/**
	 * Header rows (id null, index set) each followed by that letter's brands, in the order the
	 * adapter shows them.
	 */
	private List<Brand> brandList = new LinkedList<CarBrandsActivity.Brand>();
	/**
	 * Maps each group key to the position of its header row in brandList.
	 */
	private Map<String, Integer> letterIndexes = new TreeMap<String, Integer>();
	private RequestHelper requestHelper;
	private BrandResponseProcessor processor;
	/**
	 * Request code checked in onActivityResult to recognise the series picker's reply.
	 */
	private static final int PICK_SERIES = 1;	
	/**
	 * 判断设置当前网络状态显示不同的布局 
	 */
	private boolean isNet=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_brands);
		// 在开启进度条之前就查看网络的状态
		if (Utils.isNetWorkAvailable(getApplicationContext())) {
			// The dialog is only created when the network is up, so it stays null offline; both
			// response callbacks check for null before dismissing.
			dialog = new ProgressDialog(this);
			dialog.setCancelable(true);
			dialog.setMessage(getString(R.string.waiting));
			dialog.show();
		}
		initView();
		
	}

	/**
	 * The same processor object is both the success and the error listener of the request.
	 */
	public void startWork() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Brand brand = (Brand) parent.getAdapter().getItem(position);
				// Header rows carry a null id and name, so tapping a letter separator does
				// nothing.
				if (brand.id != null && brand.name != null) {
					choiceSeries(brand.id, brand.name);
				}
			}
		});
		requestHelper = RequestHelper.getInstance(this);
		processor = new BrandResponseProcessor();
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, 
				"http://api.carshop.example/v1/carshop/brand", null, processor, processor);
		requestHelper.addToRequest(req);
		
	}

	/**
	 *  选开启第二个Activity
	 * @param brandId
	 * @param brandName
	 */
	private void choiceSeries(String brandId, String brandName) {
		Intent i = new Intent(this, BrandSeriesActivity.class);
		i.putExtra("brandId", brandId);
		i.putExtra("brandName", brandName);
		startActivityForResult(i, PICK_SERIES);
	}
	
	
	/**
	 * Only a RESULT_OK from the series picker forwards its data and closes this screen; a cancel
	 * leaves the user on the brand list.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_SERIES) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}
        
	/**
	 * 索引线程
	 */
	public class OverlayThread implements Runnable {

		/**
		 * Runs on the main-thread handler after a delay and hides the floating letter.
		 */
		public void run() {
			tv_carbra_show.setVisibility(View.GONE);
		}

	}
	
    /**
     * Only used for postDelayed and removeCallbacks of overlayThread; it handles no messages.
     */
    private Handler mHandler = new Handler() {	};
    private OverlayThread overlayThread = new OverlayThread();
	@Override
	public void findViewWithId() {
		mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
		mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
		mTvAction = (TextView) findViewById(R.id.tv_common_baction);
		qfs_carbra_showbar = (QuickFindSideBar) findViewById(R.id.qfs_carbra_showbar);
		tv_carbra_show = (TextView) findViewById(R.id.tv_carbra_show);
		listView = (ListView) findViewById(R.id.list);
		fl_carbrands = (FrameLayout) findViewById(R.id.fl_carbrands);
		ll_carbrand_remind = (LinearLayout) findViewById(R.id.ll_carbrand_remind); 
	}

	@Override
	public void setControlsListener() {
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		});
		//滑动控制
		qfs_carbra_showbar.setOnTouchingLetterChangedListener(this);
	}

	@Override
	public void initView() {
		// Must run first, since setControlsListener and judgeNetLoad use the fields it sets.
		findViewWithId();
		setControlsListener();
		mTvTitle.setText("选择车辆品牌");
		mTvAction.setVisibility(View.GONE);
		//是否显示网络状态的界面
		showNetWorkState();
		judgeNetLoad();
	}
	
	//判断网络状态进行加载界面
	public void judgeNetLoad(){
		// Offline: the list is hidden and the reminder opens Wi-Fi settings on tap, or swaps back
		// and starts loading once the network is up. This runs from initView, onResume and
		// onRestart, and a launch goes through onCreate then onResume, so the request is sent
		// again each time; the response handler clears old data first.
		if(!checkNetWork()){
			isNet=false;
			fl_carbrands.setVisibility(View.GONE);
			ll_carbrand_remind.setVisibility(View.VISIBLE);
			ll_carbrand_remind.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!checkNetWork()){
						Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
					}else{
						ll_carbrand_remind.setVisibility(View.GONE);
						fl_carbrands.setVisibility(View.VISIBLE);
						startWork();
					}
					
				}
			});
		}else{
			isNet=true;
			ll_carbrand_remind.setVisibility(View.GONE);
			fl_carbrands.setVisibility(View.VISIBLE);
			startWork();
		} 
	}

	@Override
	public void onTouchingLetterChanged(String s) {
		if (getIndexer(s) >= 0) {
			oldIndex = getIndexer(s); 
			listView.setSelection(oldIndex);
			tv_carbra_show.setText(s);
			tv_carbra_show.setVisibility(View.VISIBLE);
			// Dropping the pending hide keeps the overlay visible until 1500 ms after the last
			// letter change.
			mHandler.removeCallbacks(overlayThread);
			// 延迟1.5秒后执行，让overlay为不可见
			mHandler.postDelayed(overlayThread, 1500);
		}
	}

	/**
	 * Symbols return 0, the top. Otherwise it scans for single-letter alphabetic entries, which
	 * are the headers. Example: mNames = [A, Audi, B, BMW], s = "B": i=0 "A" is a header but does
	 * not start with B; i=2 "B" matches, giving 2. If s is not in mLetters, the first header
	 * reached returns oldIndex. If no header is found, for example when mNames is empty, it
	 * returns mNames.size().
	 */
	public static int getIndexer(String s) {
		if (s.equals("↑") || s.equals("#") || s.equals("☆")) {
			return 0;
		} else {
			for (int i = 0; i < mNames.size(); i++) {
				if (Utils.MatchString(mNames.get(i), "^[a-zA-Z]+$")
						&& mNames.get(i).length() == 1) {
					if (mLetters.contains(s)) {
						if (mNames.get(i).startsWith(s)) {
							return i; // 返回首字母位置值
						}
					} else {
						return oldIndex;
					}
				}
			}
			return mNames.size();
		}
	}

	/**
	 * A null id marks a letter header row, which only carries index.
	 */
	private static class Brand {
		public String id;
		public String name;
		public String logo;
		public String index;
		
		Brand(String id, String name, String logo, String index) {
			this.id = id;
			this.name = name;
			this.logo = logo;
			this.index = index;
		}
	}
	
	private class BrandsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return brandList.size();
		}

		@Override
		public Object getItem(int position) {
			return brandList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated on every call; convertView is not reused.
			Brand brand = (Brand) getItem(position);
			LayoutInflater inflater = getLayoutInflater();
			View view;
			// A header needs a null id and a non-null index; every other entry is drawn as a brand
			// row.
			if (brand.id == null && brand.index != null) {
				view = inflater.inflate(R.layout.brand_letter_sep, parent, false);
				TextView letter = (TextView) view.findViewById(R.id.index);
				letter.setText(brand.index);
				
			} else {
				view = inflater.inflate(R.layout.brand_item, parent, false);
				TextView name = (TextView) view.findViewById(R.id.name);
				NetworkImageView logo = (NetworkImageView) view.findViewById(R.id.logo);
				name.setText(brand.name);
				// The logo is fetched through the shared RequestHelper image loader.
				logo.setImageUrl(brand.logo, requestHelper.getImageLoader());
			}
			return view;
		}
		
	}
	
	private class BrandResponseProcessor implements Response.ErrorListener,
	Response.Listener<JSONObject> {

		@Override
		public void onErrorResponse(VolleyError error) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			showToast(getString(R.string.connect_network_fail));
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onResponse(JSONObject response) {
			try {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Expects a "data" object whose keys are group letters, each mapped to an array of
				// objects with id, name and logo. A JSONException anywhere ends processing
				// silently, leaving the lists partly filled and the previous adapter in place.
				JSONObject data = response.getJSONObject("data");
				// 重新加载时清除旧数据，避免列表重复
				letters.clear();
				brandList.clear();
				letterIndexes.clear();
				mNames.clear();
				mLetters.clear();
				// The TreeMap sorts the keys, so the groups appear alphabetically whatever order
				// the JSON keys come in; letters keeps the JSON order.
				TreeMap<String, JSONArray> all = new TreeMap<String, JSONArray>();
				JSONArray names;
				Iterator<String> keys = data.keys();
				while (keys.hasNext()) {
					String key = keys.next().toString();
					letters.add(key);
					names = data.getJSONArray(key);
					all.put(key, names);
				}
				Log.d(CarBrandsActivity.this, all.toString());
				// Counts rows, one for each header and one for each brand. Example: A with 2
				// brands puts header A at 0 and header B at 3.
				int startIndex = 0;
				Set<String> keySet = all.keySet();
				Iterator<String> it = keySet.iterator();
				while (it.hasNext()) {
					String index = it.next().toString(); // "A"
					mNames.add(index); // 加入首个索引 "A"
					mLetters.add(index); // 加入首字母
					JSONArray temp = all.get(index);
					LinkedList<CarBrandsActivity.Brand> letterBrands = new LinkedList<CarBrandsActivity.Brand>();
					letterIndexes.put(index, startIndex++);
					brandList.add(new Brand(null, null, null, index));
					int len = temp.length();
					for (int i = 0; i < len; i++) {
						JSONObject item = temp.getJSONObject(i);
						Brand brand = new Brand(item.getString("id"),
								item.getString("name"),
								item.getString("logo"), index);
						startIndex ++;
						letterBrands.add(brand);
						// Brand names follow their header in the same order as brandList, which
						// keeps mNames indexes aligned with list positions.
						mNames.add(item.getString("name"));
					}
					brandList.addAll(letterBrands);
				}
				listView.setAdapter(new BrandsAdapter());
			} catch (JSONException e) {
			}
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		judgeNetLoad();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		judgeNetLoad();
	}
	
	
	
	
}
