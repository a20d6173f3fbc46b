/*
 * Shows a paged, pull-to-refresh list of partner stores for the ids passed in the partnerids
 * intent extra. onCreate wires the list, loading dialog, adapter and first request. loadPartners
 * builds a GET URL and queues it, and PartnersResponseProcessor sends success to processResponse
 * and failure to a page rollback. Both handlers share the partners list and page counter with the
 * adapter. A single Partner whose title and id are both null is a placeholder for "no partners",
 * and item clicks, pull-up and the adapter all treat it specially.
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

/**
 * 商家界面
 */
public class SProPartnersActivity extends BaseActivity {
	public static final String TAG = "PartnersActivity";
	//服务清单分类
	public static final String TYPES[] = {"洗", "饰", "养", "修"};
	/**
	 * Rebuilt on every loadPartners call, so it only ever holds the most recently requested URL.
	 */
	private String url;
	/**
	 * Shared by the adapter and both response handlers; pages are appended in arrival order, and
	 * after a response that leaves it empty it holds one placeholder with null title and id.
	 */
	private LinkedList<Partner> partners = new LinkedList<Partner>();
	private PartnerAdapter partnerAdapter;
	private RequestHelper requestHelper;
	/**
	 * Read from the intent; string concatenation puts a missing extra into the pi parameter as the
	 * text null.
	 */
	private String partnerids ;
	private PartnersResponseProcessor processor;
	/**
	 * 1-based number of the last requested page; pull-up increments it before requesting and a
	 * failed request steps it back.
	 */
	private int page = 1;
	private PullToRefreshListView mListView ;
	// 加载对话框
	private ProgressDialog progressDialog;
    // 特色保养的商家：详情按“养”类服务查询
    private int type = 2;
    
	//获取合作商家数据
	private class PartnersResponseProcessor implements Response.Listener<JSONObject>, Response.ErrorListener {
		@Override
		public void onErrorResponse(VolleyError error) {
			// The dialog is only shown at creation, so later failures find it already closed and
			// skip the dismiss.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			mListView.onRefreshComplete();
			// Undoes the increment made by onPullUpToRefresh so the next pull-up retries the same
			// page; a failed request for page 3 leaves page at 2, and page 1 is never lowered.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_actpartners);
		initView();
		
		mListView = (PullToRefreshListView) findViewById(R.id.list);
		//得到从Activity传递过来的partnerids
		partnerids = this.getIntent().getStringExtra("partnerids");
		// BOTH enables pull-down refresh and pull-up load-more, both handled by the
		// OnRefreshListener2 set below.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Reading through parent.getAdapter() keeps position consistent with any
					// header views the ListView wraps around partnerAdapter.
					SProPartnersActivity.Partner p = (SProPartnersActivity.Partner) parent.getAdapter().getItem(position);
					// Skips the placeholder, whose title and id are both null; a real row passes
					// when either is set.
					if (p.title != null || p.id != null) {
						Intent intent = new Intent(SProPartnersActivity.this,
								PartnerDetailActivity.class);
						intent.putExtra("id",
								((SProPartnersActivity.Partner) parent.getAdapter().getItem(position)).id);
						// type stays 2, so the detail screen receives TYPES[2] as its service
						// type.
						intent.putExtra("type", TYPES[type]);
						intent.putExtra("fromactivity", true);
						startActivity(intent);
					}
					} catch (Exception e) {
						System.out.println(e.toString());
					}
			}
		});
		// 创建加载数据对话框
		progressDialog = ProgressDialog.show(this, "",
				 getResources().getString(R.string.waiting), true);
		progressDialog.setCancelable(true);
		requestHelper = RequestHelper.getInstance(this);
		partnerAdapter = new PartnerAdapter();
		mListView.setAdapter(partnerAdapter);
		//获取合作商家返回数据类
		processor = new PartnersResponseProcessor();
		// processor must already exist here, because each request takes it as both success and
		// error listener.
		loadPartners("&p=1");
		
		// 实现下拉刷新效果
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
			//下拉刷新
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				  // Pull-down restarts at page 1 and empties the list at once, so stale rows
				  // vanish before the new page arrives.
				  page = 1;
				  partners.clear();
				  partnerAdapter.notifyDataSetChanged();
				  loadPartners("&p=" + page);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				/*
				 * 配置了Mode.BOTH后，除了下拉刷新之外，上拉加载更多也在这里处理
				 */
				if(partners.size() == 1 && partners.get(0).title == null && partners.get(0).id == null){
					// Drops the placeholder so new rows are not appended after it.
					partners.clear();
					partnerAdapter.notifyDataSetChanged();
				}
				// Pre-increment: with page at 1 this requests p=2.
				loadPartners("&p="+ (++page));
			}
		});
	}

	/**
	 * Builds the URL from partner ids, city id, a page size of 10 and the stored lng and lat
	 * preferences (empty when unset), then appends the caller's query such as &p=3. An empty query
	 * clears the list first.
	 */
	private void loadPartners(String partnerqueryString) {
		PrefReader pr = PrefReader.getInstance(this);
		url = "http://api.partnerapp.example/v1/partner/list" + "?pi=" + partnerids + "&c="
				+ getCityId() + "&l=10&j=" + pr.get("lng", "") + "&w="
				+ pr.get("lat", "");
		//partnerqueryString为空时，partners清空并且刷新
		if(partnerqueryString.length() == 0){
			  partners.clear();
			  partnerAdapter.notifyDataSetChanged();
		}
		url += partnerqueryString;
		System.out.println("url" + url);
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url,
				null, processor, processor);
		// Volley delivers the result on the main thread, so the handlers may touch views and
		// partners directly.
		requestHelper.addToRequest(req);
	}
	
	/**
	 * Appends one Partner per element of the partners array. An empty page while rows already
	 * exist shows a no-more-data toast and returns without other changes. A JSONException stops
	 * parsing at that element but keeps rows already appended. Afterwards an empty list gets the
	 * placeholder, the dialog closes and the view refreshes.
	 */
	private void processResponse(JSONObject response) {
		System.out.println("返回数据" + response.toString());		
		try {
			// A missing partners array throws here, skipping the loop and falling through to the
			// placeholder check.
			JSONArray jsonPartners = response.getJSONArray("partners");
			if (response.has("data")
					&& response.getJSONObject("data").has("key")) {
			}
			// Example: a pull-up that returns [] while 30 rows are shown ends here, and page keeps
			// the incremented value.
			if(jsonPartners.length() < 1 && partners.size() > 0){
				Toast.makeText(SProPartnersActivity.this, "没有更多数据了", Toast.LENGTH_SHORT).show();
				mListView.onRefreshComplete();
				return;
			}
			for (int i = 0, len = jsonPartners.length(); i < len; i++) {
				SProPartnersActivity.Partner partner = new SProPartnersActivity.Partner();
				JSONObject json = jsonPartners.getJSONObject(i);
				partner.title = json.getString("n");
				partner.id = json.getString("i");
				// star is parsed from the string form of v and sets how many highlighted stars the
				// adapter draws.
				partner.star = Integer.valueOf(json.getString("v"));
				// Only the first element of p supplies the current price m and the crossed-out
				// price s.
				JSONObject p = json.getJSONArray("p").getJSONObject(0);
				partner.price = p.getString("m");
				partner.normalPrice = p.getString("s");
				// s is the sold count and v the rating, both shown in the adapter's sale info
				// line.
				partner.s = json.getInt("s");
				partner.v = json.getInt("v");
				partner.image = json.getString("l");
				partner.address = json.getString("a");
				partner.distance = json.getString("d");
				partners.addLast(partner);
			}
		} catch (JSONException e) {
			System.out.println(e.toString());
		}
		// 没有数据时放入一个空的占位项
		if (partners.size() == 0) {
			Partner p = new Partner();
			p.title = null;
			p.id = null;
			partners.add(p);
		}

		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		partnerAdapter.notifyDataSetChanged();
		mListView.onRefreshComplete();
	}
	
	@Override
	public void findViewWithId() {
		// Binds the inherited title-bar fields; setControlsListener needs mBtnBack from here.
		mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
		mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
		mTvAction = (TextView) findViewById(R.id.tv_common_baction);
	}

	@Override
	public void setControlsListener() {
		// 返回按钮点击事件
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
	}

	@Override
	public void initView() {
		// Views must be found before listeners are attached and the title text is set.
		findViewWithId();
		setControlsListener();
		mTvTitle.setText("该服务合作商家");
		mTvAction.setVisibility(View.GONE);
		showNetWorkState();
	}
	
	public void back() {
		this.finish();
	}

	/**
	 * Renders partners as store rows with a five-slot star bar; a list holding only the
	 * placeholder renders as plain 暂无商家 text instead.
	 */
	public class PartnerAdapter extends BaseAdapter {
		private static final int STAR_NUM = 5; // 星级数量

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
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Any exception while binding is logged, and convertView is returned as it stands.
			try {
				ViewHolder holder ;
				if (convertView == null) {
					// 重复加载与优化，把inflate出来的的结果缓存起来，重要！！
					convertView = View.inflate(SProPartnersActivity.this,
							R.layout.store_list_item, null);
					holder = new ViewHolder();
					// 缓存结构的封装类，用tag，key-value hash表
					holder.price = (TextView) convertView
							.findViewById(R.id.price);
					holder.saleInfo = (TextView) convertView
							.findViewById(R.id.sale_info);
					holder.image = (NetworkImageView) convertView
							.findViewById(R.id.image);
					holder.title = (TextView) convertView
							.findViewById(R.id.title);
					holder.normalPrice = (TextView) convertView
							.findViewById(R.id.normal_price);
					holder.address = (TextView) convertView
							.findViewById(R.id.address);
					holder.distance = (TextView) convertView
							.findViewById(R.id.distance);
					
					convertView.setTag(holder);

				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				String currency = getResources().getString(R.string.currency);
				SProPartnersActivity.Partner p = (SProPartnersActivity.Partner) getItem(position);
				// Only when the placeholder is the sole entry; it returns a bare TextView with no
				// ViewHolder tag and shows the toast each time the row is drawn.
				if (p.title == null && p.id == null && getCount() == 1) {
					TextView container = new TextView(
							SProPartnersActivity.this);
					container.setTextColor(getResources().getColor(
							R.color.color_000000));

					container.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
					container.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
					container.setText("暂无商家");
					showToast("暂无商家，请下拉刷新!");
					return container;
				}
				holder.normalPrice.setText(currency + p.normalPrice);
				holder.price.setText(currency + p.price);
				holder.distance.setText(p.distance);

				// Crosses out the original price.
				holder.normalPrice.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG);
				holder.title.setText(p.title);

				LinearLayout starsWrapper = (LinearLayout) convertView
						.findViewById(R.id.stars);

				// Sale info appears only for a non-zero sold count: v=4, s=120 gives "4分 | 120单",
				// v=0, s=120 gives " | 120单", and s=0 gives an empty line.
				String saleInfo = "";
				if (p.s != 0) {
					if (p.v > 0) {
						saleInfo += p.v  + "分";
					}
					saleInfo += " | " + p.s +"单";
				}

				holder.saleInfo.setText(saleInfo);
				holder.image.setImageUrl(p.image,
						requestHelper.getImageLoader());
				String address = p.address;
				holder.address.setText(address);

				// A recycled row still holds the previous partner's stars, so they are cleared
				// before new ones are added.
				starsWrapper.removeAllViews();

				// Draws star highlighted icons, then STAR_NUM minus star gray ones; star 3 gives 3
				// highlighted and 2 gray, and a star above 5 leaves the gray loop at zero passes.
				for (int i = 0; i < p.star; i++) {
					starsWrapper.addView(getLayoutInflater().inflate(
							R.layout.partner_star_high_light, parent, false));
				}

				for (int i = 0; i < STAR_NUM - p.star; i++) {
					starsWrapper.addView(getLayoutInflater().inflate(
							R.layout.partner_star_gray, parent, false));
				}


			} catch (Exception e) {
				Log.d("PartnerAdapter", e.toString());
			}
			return convertView;
		}

		/**
		 * Cached child views, stored as the row's tag so recycled rows skip findViewById.
		 */
		class ViewHolder {
			public TextView price;
			public TextView normalPrice;
			public TextView title;
			public NetworkImageView image;
			public TextView saleInfo;
			public TextView address;
			public TextView distance;
		}

	}

	/**
	 * Plain record for one store row; title and id both null mark the placeholder entry.
	 */
	public static class Partner {
		public String title;
		public String id;
		public String price;
		public String normalPrice;
		public String image;
		public String address;
		public String distance;
		public int s; // 卖出数量
		public int v; // 星级评价
		
		/**
		 * Parsed from the same v field as v and used only to count the stars.
		 */
		public int star;
	}

}
