/*
 * Shows a paged, pull-to-refresh list of partners loaded as JSON through Volley. onCreate picks
 * one of three modes from the intent extras (a coupon being taken, a coupon being chosen, or plain
 * category browsing), then wires up search, sorting, the category filter and the pull gestures.
 * loadPartners builds a query URL from shared fields (page, key, sort, serviceName, serviceId) and
 * queues the request. PartnersResponseProcessor passes each reply to processResponse, which
 * appends rows to the shared partners list that PartnerAdapter draws. An empty result is shown as
 * one placeholder Partner whose title and id are both null.
 */
package com.fennorio.android.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.fennorio.android.R;
import com.fennorio.android.bean.Coupon;
import com.fennorio.android.global.GlobalContent;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.PrefReader;
import com.fennorio.android.util.RequestHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartnersActivity extends BaseActivity {

    public static final String   TAG   = "PartnersActivity";
	private String serviceId = null;
	private final String BIZ = "商家";


	public static final String TYPE = "type";
	public static final String TITLE = "title";
	/**
	 * Indexed by type. The chosen entry is URL-encoded and sent as the s query parameter, and it
	 * is forwarded raw as the "type" extra to the detail screen.
	 */
	public static final String[] TYPES = {"洗", "饰", "养", "修"};

	/**
	 * Set only in plain browsing mode. In both coupon modes it keeps its default 0, so TYPES[0] is
	 * what gets used.
	 */
	private int type;

	private ProgressDialog progressDialog;
	private RequestHelper requestHelper;
	private PullToRefreshListView mListView;
	private PartnerAdapter partnerAdapter;
	private EditText searchEditText;

	private String url;
	private PartnersResponseProcessor processor;
	/**
	 * Shared by the loader, the response handler and the adapter. Fresh searches, sorts and
	 * filters clear it, and processResponse only appends to it.
	 */
	private LinkedList<Partner> partners = new LinkedList<Partner>();

	private String serviceName;

	/**
	 * One-based page number. Pull-up increments it; search, sort, filter and pull-down reset it to
	 * 1; a failed request rolls it back by one.
	 */
	private int page = 1;
	/**
	 * Suffix appended after the query string, for example "&sort=2". It stays in effect across
	 * later pages until another sort button replaces it; empty means no sort parameter is sent.
	 */
	private String sort = "";
	//搜索关键词
	private String key="";
 // 搜索的商家id
	private String mPids;
	private Coupon mCoupon;
	/**
	 * The two coupon flags are set in onCreate by separate branches, so at most one is true. They
	 * choose the URL branch in loadPartners and the extras forwarded on item click.
	 */
	private boolean fromoncoupon=false;
    private boolean  isTakeCoupon=false;
	private ImageView tv_parter_back;

	private String mRuleServices;

	private String takeBusinesIds;

	private String takeServicesIds;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maintain);
		findViewWithId();
		setControlsListener();
		mListView = (PullToRefreshListView) findViewById(R.id.list);
		
		String mFrom = getIntent().getStringExtra("fromtakecpupon");
		String onfrom =getIntent().getStringExtra("onfrom");
		// The returned value is not kept.
		getIntent().getStringExtra("isActivity");
		
		// This check comes first, so when both extras are present the "fromtakecpupon" mode wins
		// over "oncoupon".
		if (mFrom != null && "fromtakecpupon".equals(mFrom)) { 
			//如果是优惠券进入
			isTakeCoupon=true;
			takeBusinesIds=getIntent().getStringExtra("mpids"); //商家id
			takeServicesIds=getIntent().getStringExtra("services"); //服务id
			mRuleServices=getIntent().getStringExtra("rule_services"); //规则服务id
			((TextView) findViewById(R.id.actionbar_title)).setText("本券适用商家");
		}else if(onfrom!=null&&"oncoupon".equals(onfrom)){ //选择优惠券进入
			mPids=getIntent().getStringExtra("pids"); //商家ID
			mRuleServices=getIntent().getStringExtra("rule_services"); // 服务ID
			fromoncoupon=true;
			((TextView) findViewById(R.id.actionbar_title)).setText("本券适用商家");
			mCoupon = (Coupon) getIntent().getExtras().get("couponews");
			// Stores this activity in the global map under the key "PartnersActivity".
			GlobalContent.SPECIACTIVITIES.put("PartnersActivity", this);
		}else{//普通商家
			Intent intent = getIntent();
			type = intent.getExtras().getInt(TYPE);
			int titleId = intent.getExtras().getInt(TITLE);
			((TextView) findViewById(R.id.actionbar_title)).setText(getResources().getString(titleId) + "商家");
			PrefReader pref = PrefReader.getInstance(this);
			// Only an initial value; loadPartners rebuilds url from scratch on every call.
			url = "http://api.carservice.example/v1/partner/list?c=" + getCityId() + "&l=10&j=" + pref.get("lng", "") + "&w=" + pref.get("lat", "");
		}

	
        //模式设置为：可以上拉事件，也可以下拉事件
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        //点击商家item;相对应的商家详情
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The item is read through parent.getAdapter() so that the position, which
					// also counts the search header row, maps to the matching partner.
					Partner p= (Partner) parent.getAdapter().getItem(position);
					// The empty-result placeholder has both fields null, so tapping it opens
					// nothing.
					if(p.title!=null||p.id!=null){
						Intent intent = new Intent(PartnersActivity.this, PartnerDetailActivity.class);
						intent.putExtra("id", ((Partner) parent.getAdapter().getItem(position)).id);
						intent.putExtra("type", TYPES[type]);
						if(fromoncoupon){   //选择优惠券进入
							intent.putExtra("couponews", mCoupon); //优惠券
                            intent.putExtra("fromcoupon", fromoncoupon);
                        }
                        if(isTakeCoupon){
                            intent.putExtra("isTakeCoupon", isTakeCoupon);
							intent.putExtra("rule_services",mRuleServices);
                        }
						startActivity(intent);
					}
				} catch (Exception e) {
					System.out.println(e.toString());
				}

			}
		});


		// Stays on screen until the first response or error dismisses it. The user can cancel it.
		progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.waiting), true);
		progressDialog.setCancelable(true);

		requestHelper = RequestHelper.getInstance(this);
		String typeName;
		try {
			Log.d(this, TYPES[type]);
			// Encoded only once here. serviceName keeps the encoded form, so loadPartners appends
			// it without encoding it again.
			typeName = URLEncoder.encode(TYPES[type], "utf-8");
		} catch (UnsupportedEncodingException e) {
			typeName = TYPES[type];
		}
		final String categoryName = typeName;
		serviceName = typeName;
		// 点击分类事件
		findViewById(R.id.categories).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(PartnersActivity.this, ServiceFilterActivity.class);
				intent.putExtra("name", categoryName);
				// Request code 1 is what onActivityResult checks before it applies the chosen
				// serviceId.
				startActivityForResult(intent, 1);
			}
		});

		LayoutInflater inflater = getLayoutInflater();
		// Inflated against the list view so it gets the right layout params, but it is not
		// attached yet; it is added as a header below.
		FrameLayout searchBox = (FrameLayout) inflater.inflate(R.layout.search_box, mListView.getRefreshableView(), false);
		searchEditText = (EditText) searchBox.findViewById(R.id.search);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean consumed = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
					key=searchEditText.getText().toString();
					// Passing an empty query string makes loadPartners clear the list, and no &p=
					// parameter is sent for this search.
					page=1;
					loadPartners(""); // 查询数据
					consumed = true;
				}
				return consumed;
			}
		});
		searchBox.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
				key=searchEditText.getText().toString();
				page=1;
				loadPartners(""); // 搜索关键字
			}
		});

		partnerAdapter = new PartnerAdapter();
		mListView.setAdapter(partnerAdapter); // 代码添加头部追加
		mListView.getRefreshableView().addHeaderView(searchBox);

		processor = new PartnersResponseProcessor();
		loadPartners("&p=1");
		bindSortListeners();

		//下拉，加载数据
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			//下拉刷新的时候
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down clears the keyword and the search box, but it keeps the current sort
				// and serviceId filter.
				page = 1;
				key="";
                searchEditText.setText("");
				partners.clear();
				partnerAdapter.notifyDataSetChanged();
				loadPartners("&p=" + page);
			}
			//上拉加载更多
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			     
				  try {
					 Partner p= partners.get(0);
					 // Removes the lone empty-result placeholder before the next page arrives, so
					 // it does not stay above real rows. When the list is empty, get(0) throws,
					 // and the catch lets the load go ahead anyway.
					 if(p.title==null&&p.id==null&&partners.size()==1){
						 partners.clear();
						 partnerAdapter.notifyDataSetChanged();
					 }
				} catch (Exception e) {  // 抛异常
					e.printStackTrace();
				}
				page+=1;
				loadPartners("&p=" + page);
			}
		});
	}
	
	/**
	 * Rebuilds url on every call so earlier parameters never pile up. Example in plain mode with
	 * qs "&p=2", no key, serviceId null and sort "&sort=1": base + "&p=2&s=<encoded type>&sort=1".
	 * An empty qs also clears the list first.
	 */
	private void loadPartners(String qs) {

        if(fromoncoupon){
			PrefReader pref = PrefReader.getInstance(this);
			url = "http://api.carservice.example/v1/partner/list?pi="+mPids+"&c=" + getCityId() + "&l=10&j=" + pref.get("lng", "") + "&w=" + pref.get("lat", "")+"&i="+mRuleServices;
			
		}else if(isTakeCoupon){
            PrefReader pref = PrefReader.getInstance(this);
            url = "http://api.carservice.example/v1/partner/list?pi="+takeBusinesIds+"&c=" + getCityId() + "&l=10&j=" + pref.get("lng", "") + "&w=" + pref.get("lat", "")+"&i="+takeServicesIds;
			
		}else{
			PrefReader pref = PrefReader.getInstance(this);
			url = "http://api.carservice.example/v1/partner/list?c=" + getCityId() + "&l=10&j=" + pref.get("lng", "") + "&w=" + pref.get("lat", "");
		}
		if (qs.length() == 0) {
			partners.clear();
			partnerAdapter.notifyDataSetChanged();
		}
		// 如果是优惠券进行的条件查询，则不让条件查询
        if(!isTakeCoupon&&!fromoncoupon){
            if (key.length() != 0) {
                try {
                    String k = URLEncoder.encode(key, "utf-8");
                    qs += "&key=" + k;
                } catch (Exception e) {
                    qs += "&key=" + key;
                }
            }
            if (serviceName != null) {
                qs += "&s=" + serviceName;
            }
            if (serviceId != null) {
                qs += "&i=" + serviceId;
            }
		}
		url+=qs+sort;
		System.out.println("url" + url);
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, processor, processor);
		requestHelper.addToRequest(req);
	}
	
	/**
	 * Appends the parsed rows to partners. If data.key is present, it replaces the search keyword
	 * used for later pages. When a page after the first comes back empty, it shows a toast and
	 * returns early, leaving the list and page as they are.
	 */
	private void processResponse(JSONObject json) {
		System.out.println("返回数据"+json.toString());
		try {
			JSONArray result = json.getJSONArray("partners");
			if (json.has("data") && json.getJSONObject("data").has("key")) {
				key = json.getJSONObject("data").getString("key");
			}
			if (result.length() < 1 && page > 1) {
				Toast.makeText(PartnersActivity.this, "没有更多数据了", Toast.LENGTH_SHORT).show();
				mListView.onRefreshComplete();
				return;
			}
			int len = result.length();
			for (int i = 0; i < len; i ++) {
				Partner p = new Partner();
				JSONObject obj = result.getJSONObject(i);

				p.title = obj.getString("n");
				p.id = obj.getString("i");
				// The "v" field is read twice: once as a string parsed into star, which sets how
				// many highlighted stars the adapter draws, and once as an int score.
				p.star = Integer.valueOf(obj.getString("v"));
				// Prices come from the first element of the "p" array only. A missing or empty
				// array throws a JSONException, which ends parsing but keeps the rows already
				// added.
				JSONObject priceObj = obj.getJSONArray("p").getJSONObject(0);
				p.price = priceObj.getString("m");
				p.normalPrice = priceObj.getString("s");
				p.s=obj.getInt("s");  // 单数
                p.v=obj.getInt("v");  // 评分
				p.image = obj.getString("l");
				p.address = obj.getString("a");
				p.distance = obj.getString("d");

				partners.addLast(p);
			}
		} catch (JSONException e) {
			System.out.println(e.toString());
		}

		// Runs whether parsing succeeded or failed. An empty list gets one placeholder row, which
		// the adapter turns into the "no partners" view.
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

	//查询方式（距离，推荐，销售）
	private void bindSortListeners() {
		findViewById(R.id.by_distance).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				partners.clear();
				partnerAdapter.notifyDataSetChanged();
				page=1;
				sort = "&sort=1";
				loadPartners("&p=1");
			}
		});
		findViewById(R.id.by_recommend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				partners.clear();
				partnerAdapter.notifyDataSetChanged();
				page=1;
				sort = "&sort=2";
				loadPartners("&p=1");
			}
		});
		findViewById(R.id.by_sale).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				partners.clear();
				partnerAdapter.notifyDataSetChanged();
				page=1;
				sort = "&sort=3";
				loadPartners("&p=1");
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The trimmed serviceId is kept for all later loads. The empty query string clears the
		// list and starts over from page 1.
		if (resultCode == RESULT_OK && requestCode == 1) {
			Log.d(this, "result: " + data.getStringExtra("serviceId").trim());
			serviceId = data.getStringExtra("serviceId").trim();
			page=1;
			loadPartners("");
		}
	}

	private class PartnersResponseProcessor implements Response.ErrorListener, Response.Listener<JSONObject> {

		@Override
		public void onErrorResponse(VolleyError volleyError) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Rolls back the increment from pull-up, so the next pull-up asks for the same page
			// again. For example, if loading page 3 fails, page goes back to 2 and the retry
			// requests page 3.
			if (page > 1) {
				page -= 1;
			}
			mListView.onRefreshComplete();
			showToast(getResources().getString(R.string.connect_network_fail));
		}

		@Override
		public void onResponse(JSONObject jsonObject) {
			processResponse(jsonObject);
		}
	}

	public class PartnerAdapter extends BaseAdapter {

		/**
		 * Total star slots per row; highlighted plus gray always add up to this when star is
		 * between 0 and 5.
		 */
		private final static int STAR_NUM = 5;

		@Override
		public int getCount() {
			return partners.size();
		}

		@Override
		public Object getItem(int i) {
			return partners.get(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view  = null;
			try {
				ViewHolder holder;
				// The placeholder view below is returned without a tag. When it comes back as
				// convertView, a real row is inflated instead of casting a missing holder.
				if(convertView == null || convertView.getTag() == null){
					view = View.inflate(PartnersActivity.this, R.layout.store_list_item, null);
					holder = new ViewHolder();
					holder.price = (TextView) view.findViewById(R.id.price);
					holder.saleInfo = (TextView) view.findViewById(R.id.sale_info);
					holder.image = (NetworkImageView) view.findViewById(R.id.image);
					holder.title = (TextView) view.findViewById(R.id.title);
					holder.normalPrice = (TextView) view.findViewById(R.id.normal_price);
					holder.address = (TextView) view.findViewById(R.id.address);
					holder.distance = (TextView) view.findViewById(R.id.distance);
					view.setTag(holder); //给view设置一个tag
				}else {
					view = convertView;
					holder = (ViewHolder) view.getTag();  //通过tag找到缓存的布局
				}
				String currency = getResources().getString(R.string.currency);

				Partner partner = (Partner) getItem(position);
				// The placeholder is drawn only when it is the single item. A new TextView is
				// built each time, and a toast is shown on every bind.
				if(partner.title==null&&partner.id==null&&getCount()==1){
					TextView emptyView = new TextView(PartnersActivity.this);
					view = emptyView;
					emptyView.setTextColor(getResources().getColor(R.color.color_000000));
					emptyView.setWidth(RelativeLayout.LayoutParams.FILL_PARENT);
					emptyView.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
					emptyView.setText("暂无商家");
				showToast("暂无商家，请下拉刷新!");
					return  view;
				}else{
					holder.normalPrice.setText(currency +partner.normalPrice);
					holder.price.setText(currency +partner.price);
					holder.distance.setText(partner.distance);
					// Draws the list price struck through so it contrasts with the current price.
					holder.normalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
					holder.title.setText(partner.title);
					LinearLayout starLayout = (LinearLayout) view.findViewById(R.id.stars);

					// Example: s=12 and v=4 gives "4分 | 12单"; s=12 and v=0 gives " | 12单"; s=0
					// leaves the text empty.
					String s = "";
					if (partner.s != 0) {
						if (partner.v > 0) {
							s += partner.v + "分";
						}
						s += " "+"|"+" "+partner.s + "单";
					}
					holder.saleInfo.setText(s);
					holder.image.setImageUrl(partner.image, requestHelper.getImageLoader());

					String address = partner.address;
					holder.address.setText(address);
					// Rows are recycled, so the old stars are cleared before adding new ones. For
					// example, star=3 draws 3 highlighted and 2 gray stars.
					starLayout.removeAllViews();
					for(int i = 0; i < partner.star; i++){
						starLayout.addView(getLayoutInflater().inflate(R.layout.partner_star_high_light, parent, false));
					}
					for(int i = 0; i < STAR_NUM - partner.star; i++){
						starLayout.addView(getLayoutInflater().inflate(R.layout.partner_star_gray, parent, false));
					}

				}
			} catch (Exception e) {
				android.util.Log.d("PartnerAdapter", e.toString());
			}
			return view;
		}
		class ViewHolder{
			public TextView price;
			public TextView saleInfo;
			public NetworkImageView image;
			public TextView title;
			public TextView normalPrice;
			public TextView address;
			public TextView distance;
		}
	}

	/**
	 * Plain holder for one row parsed from the response. s and v are the raw ints from the JSON
	 * fields of the same names; null title and id mark the empty-result placeholder.
	 */
	public static class Partner {
		public String id;
		public String title;
		public int star;
		public String price;
		public String normalPrice;
		public int s;
		public String image;
		public String address;
		public String distance;
        public int v;
	}

	@Override
	public void findViewWithId() {
      // Called in onCreate before setControlsListener, which needs this view to attach the back
      // handler.
      tv_parter_back= (ImageView) findViewById(R.id.tv_parter_back);
	}

	@Override
	public void setControlsListener() {
       tv_parter_back.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
             back();
		}
	});
	}
	
	/**
	 * Closes this screen.
	 */
	public void back(){
		finish();
	}
	
	
}
