/*
 * Shows a paged list of usable coupons fetched from a coupon web service and lets the user pick
 * one to return to the calling screen. setControlsAdapter reads the caller's extras, wires up the
 * pull-to-refresh list and starts the first load; load sends a Volley GET request whose
 * ResponseProcessor fills mCoupons and mChecked in step and refreshes UseCouponAdapter. Selection
 * state is shared through selectedCoupon and currentSelected: the adapter's radio buttons change
 * them, and pickCoupon or back read them. A result Intent is only set when the caller passed refer
 * "purchase".
 */
package com.fennorio.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fennorio.android.R;
import com.fennorio.android.bean.Coupon;
import com.fennorio.android.ui.selfview.MyTextView;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.Mylogger;
import com.fennorio.android.util.RequestHelper;
import com.fennorio.android.util.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用优惠券Activity
 */
public class UseCouponActivity extends BaseActivity {
	private UseCouponAdapter mAdapter;
	private PullToRefreshListView prlv_ucoupon_list;
	private boolean isChecked = false;
	private Button btn_ucoupon_commit;
	// 选中的优惠券
	private Coupon selectedCoupon = null;
	/**
	 * Holds only coupons whose status is "1", in server order; the adapter reads it directly.
	 */
	private List<Coupon> mCoupons = new ArrayList<Coupon>();
	/**
	 * One-based page number sent as p; pulling up raises it before the request, and a failed
	 * request lowers it again.
	 */
	private int currentPage = 1;
	// 来自于purchase的请求
	private String refer = null;
	// 本次消费的金额
	private double mPrice = 0.0;
	/**
	 * Kept the same length as mCoupons, one entry per coupon. The shown code only ever adds false,
	 * so the checked row really follows currentSelected.
	 */
	private List<Boolean> mChecked = new ArrayList<Boolean>();
	private TextView tv_ucoupon_placeholder;
	private int preCurrrentSecleted = 0;
	/**
	 * Adapter position of the chosen row, or -1 when nothing is chosen.
	 */
	private int currentSelected = -1;
	private boolean isHaveCoupon = false;
	// 标记是否是spro的请求
	private boolean isSpro = false;
	// 活动ID
	private String activityId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_use_coupon);
		initView();
	}

	@Override
	public void findViewWithId() {
		mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
		mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
		mTvAction = (TextView) findViewById(R.id.tv_common_baction);
		prlv_ucoupon_list = (PullToRefreshListView) findViewById(R.id.prlv_ucoupon_list);
		btn_ucoupon_commit = (Button) findViewById(R.id.btn_ucoupon_commit);
		tv_ucoupon_placeholder = (TextView) findViewById(R.id.tv_ucoupon_placeholder);

	}

	@Override
	public void setControlsListener() {
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
				onBackPressed();
			}
		});
		btn_ucoupon_commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickCoupon();
			}
		});
		tv_ucoupon_placeholder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retries only while the placeholder shows the offline hint set in initView and
				// the network is back, always restarting from page 1.
				if (tv_ucoupon_placeholder.getText().equals(
						"网络连接后，请点击重新加载!")
						&& Utils.isNetWorkAvailable(UseCouponActivity.this)) {
					currentPage = 1;
					load(currentPage);
				}
			}
		});

	}
	
	/**
	 * Builds the request URL from the stored user and city ids plus the page, then queues it;
	 * results arrive later in ResponseProcessor, not on return.
	 */
	public void load(int page) {
		String uid = Authenticator.getInstance(this).getUid();
		String cid = Authenticator.getInstance(this).getCityId();
		// 处理请求
		ResponseProcessor responseProcessor = new ResponseProcessor();
		String url = "http://api.carservice.example/v1/user/servicecoupons?p=" + page + "&u="
				+ uid + "&c=" + cid + "&t=1";
		// With a referrer, the list is narrowed either to an activity (ai) or to the partner and
		// service from the extras; without one, only the base filters apply.
		if (refer != null) {
			Intent intent = getIntent();
			//判断活动付款请求
			   if(isSpro){
				url+= "&ai=" + activityId;
			}else{
				String partner = "";
				try {
					// The partner name is URL-encoded because it is free text. If the encoding
					// throws, the raw value is used instead.
					partner =URLEncoder.encode(intent.getExtras().getString(
									"partners"), "utf-8") ;
				} catch (UnsupportedEncodingException e) {
					partner = intent.getExtras().getString(
							"partners");
				}
				url+="&pn="
						+ partner
						+"&pi="
						+intent.getExtras().getString(
								"partnerId") 
						+ "&s="
						+ intent.getExtras().getString(
								"serviceId") + "";

			}
		}
		Mylogger.i("UseCouponActivity", url);
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url,
				null, responseProcessor, responseProcessor);
		// 请求加入队列
		RequestHelper.getInstance(this).addToRequest(req);

	}

	/**
	 * Handles both the success and the error callback for the same request, so the page counter
	 * and refresh state are settled in one place.
	 */
	class ResponseProcessor implements Response.ErrorListener,
			Response.Listener {

		@Override
		public void onErrorResponse(VolleyError error) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Undoes the increment done by a pull-up, so the next pull-up asks for the same page
			// again. Page 1 is never lowered.
			if (currentPage > 1) {
				--currentPage;
			}
			prlv_ucoupon_list.onRefreshComplete();
			showToast(getResources().getString(R.string.connect_network_fail));
		}

		@Override
		public void onResponse(Object response) {
			try {
				// A page-1 response replaces the list rather than appending to it; both parallel
				// lists are cleared so their indexes stay aligned.
				if (currentPage == 1) {
					mChecked.clear();
				}
				if (currentPage == 1) {
					mCoupons.clear();
					mAdapter.notifyDataSetChanged();

				}
				JSONObject json = (JSONObject) response;
				JSONArray entries = json.getJSONArray("data");
				// An empty later page means the end was reached. The existing rows are kept and
				// only the refresh spinner is stopped.
				if (currentPage > 1 && entries.length() < 1) {
					showToast("没有更多数据了");
					prlv_ucoupon_list.onRefreshComplete();
				} else {
					Mylogger.i("UseCouponActivity", entries.toString());
					if (currentPage > 1 && entries.length() == 0) {
						--currentPage;
					}
					int len = entries.length();
					for (int i = 0; i < len; i++) {
						JSONObject entry = entries.getJSONObject(i);
						// 如果status是1就是可用的
						if (entry.getString("status").equals("1")) {
							Coupon coupon = new Coupon();
							coupon.id = entry.getString("id");
							coupon.partners = entry.getString("partners");
							coupon.status = entry.getString("status");
							coupon.name = entry.getString("coupon_name");
							coupon.value = entry.getInt("face_value");
							coupon.expire = entry.getString("rule_expire_datetime");
							coupon.paymentPrice = entry.getString("payment_price");
							coupon.orderId = entry.getString("orderid");
							coupon.pids = entry.getString("pids");
							mCoupons.add(coupon);
							// Added together with the coupon, so mChecked.get(position) in getView
							// stays in range.
							mChecked.add(false);
						}
					}
					// Coupons with another status are dropped. If none are left, the list and
					// commit button are swapped for a placeholder message.
					if(mCoupons.size()==0){
						//隐藏
						prlv_ucoupon_list.setVisibility(View.GONE);
						btn_ucoupon_commit.setVisibility(View.GONE);
						tv_ucoupon_placeholder.setVisibility(View.VISIBLE);
						tv_ucoupon_placeholder.setText("您没有适用此服务的券");
					}else{
						//显示出来
						prlv_ucoupon_list.setVisibility(View.VISIBLE);
						btn_ucoupon_commit.setVisibility(View.VISIBLE);
						tv_ucoupon_placeholder.setVisibility(View.GONE);
					}
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					prlv_ucoupon_list.onRefreshComplete();
					mAdapter.notifyDataSetChanged();				
				}
			
			} catch (JSONException e) {
				Log.d("JSONException", e.getMessage());
			} catch (ClassCastException e) {
			}
		}

	}
	@Override
	public void setControlsAdapter() {
		// Price and selected coupon are read here, before the adapter exists, because getView and
		// pickCoupon depend on them.
		refer = getIntent().getStringExtra("refer");
		if (refer != null) {
			mPrice = getIntent().getExtras().getDouble("price");
		}
		isHaveCoupon = getIntent().getBooleanExtra("isHaveCoupon", false);
		if(isHaveCoupon){
			// The coupon passed in is matched to list rows by id in getView, not by object
			// identity.
			selectedCoupon = (Coupon) this.getIntent().getExtras()
					.get("mCoupon");
		}
		isSpro = getIntent().getBooleanExtra("isSpro", false);
		if(isSpro){
			activityId =  getIntent().getStringExtra("activityId");
		}
		mAdapter = new UseCouponAdapter(this);
		prlv_ucoupon_list.setAdapter(mAdapter);
		// BOTH enables pull-down (reload page 1) and pull-up (next page) on the same list.
		prlv_ucoupon_list.setMode(PullToRefreshBase.Mode.BOTH);
		prlv_ucoupon_list
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						currentPage = 1;
						load(currentPage);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The page is incremented before loading; onErrorResponse lowers it again
						// if the request fails.
						load(++currentPage);
					}
				});
		load(currentPage);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Consumes the back key so back() decides whether a result is returned.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 选择要使用的优惠券
	public void pickCoupon() {
		// With nothing chosen, the screen closes without setting a result.
		if(selectedCoupon!=null){
			// 如果优惠券可用
			if ("1".equals(selectedCoupon.status) || selectedCoupon == null) {
				// 如果优惠券金额大于本次的消费额，则弹出提醒，告诉用户我们没有找零，是否确认使用
				if (mPrice < selectedCoupon.value && selectedCoupon != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(true);
					builder.setMessage("你所选择的券面金额为 "
							+ selectedCoupon.value + " 元， "
							+ "大于本次折扣的金额 " + mPrice
							+ " 元， 本券不找零， 确认适用本券?");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// 如果跳转请求的源头是purchase
									if (refer != null
											&& refer.equals("purchase")) {
										Intent resultIntent = new Intent();
										resultIntent.putExtra("name",
												selectedCoupon.name);
										// The int face value is passed as a Double, so the caller
										// must read it with getDoubleExtra.
										resultIntent.putExtra("value",
												Double.valueOf(selectedCoupon.value));
										resultIntent.putExtra("id",
												selectedCoupon.id);
										resultIntent.putExtra("selectedCoupon",
												selectedCoupon);
										UseCouponActivity.this.setResult(
												RESULT_OK, resultIntent);
										finish();
									}

								}

							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.show();
				} else {
		
					// Only a purchase referrer gets a result and a finish here; for any other
					// referrer the press changes nothing.
					if (refer != null && refer.equals("purchase")) {
						Intent resultIntent = new Intent();
						if (selectedCoupon != null) {
							resultIntent.putExtra("selectedCoupon",
									selectedCoupon);

						}
						resultIntent.putExtra("name", selectedCoupon.name);
						resultIntent.putExtra("value", Double.valueOf(selectedCoupon.value));
						resultIntent.putExtra("id", selectedCoupon.id);

						setResult(RESULT_OK, resultIntent);
						finish();

					}

				}
			} else {
				showToast("亲！该券不适用于此服务");
			}
		
		}else{
			finish();
		}
	
	}

	// 点击返回的逻辑
	public void back() {
		
	// Leaving the screen returns the current choice to a purchase caller just as the commit button
	// does, so backing out keeps the selection. The activity finishes in every branch.
	if(selectedCoupon!=null){
		if (refer != null && refer.equals("purchase")) {
			Intent resultIntent = new Intent();
			if (selectedCoupon != null) {
				resultIntent.putExtra("selectedCoupon", selectedCoupon);
			}
			resultIntent.putExtra("name", selectedCoupon.name);
			resultIntent.putExtra("value", Double.valueOf(selectedCoupon.value));
			resultIntent.putExtra("id", selectedCoupon.id);
			setResult(RESULT_OK, resultIntent);
			
		}
		finish();
    }else{
    	finish();
    }
	}

	/**
	 * Adapts mCoupons to rows with a radio button; tapping a radio updates the activity's
	 * selection fields and redraws the whole list.
	 */
	private class UseCouponAdapter extends BaseAdapter {
		private Context context;

		public UseCouponAdapter(Context context) {
			this.context = context;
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
			// Every row reports id 0, so nothing may rely on item ids.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ItemHolder holder;
			// Views are inflated once per recycled row and their children are cached in an
			// ItemHolder tag, so findViewById is not repeated on every scroll.
			if (convertView == null) {
				convertView = View.inflate(UseCouponActivity.this,
						R.layout.item_use_coupon, null);
				holder = new ItemHolder();
				holder.tv_ucouitem_value = (TextView) convertView
						.findViewById(R.id.tv_ucouitem_value);
				holder.tv_ucouitem_expire = (TextView) convertView
						.findViewById(R.id.tv_ucouitem_expire);
				holder.tv_ucouitem_pname = (TextView) convertView
						.findViewById(R.id.tv_ucouitem_pname);
				holder.tv_ucouitem_name = (MyTextView) convertView
						.findViewById(R.id.tv_ucouitem_name);
				holder.rb_ucoupon_item = (RadioButton) convertView
						.findViewById(R.id.rb_ucoupon_item);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			Coupon coupon = mCoupons.get(position);
			// 数据填充
			holder.tv_ucouitem_value.setText(coupon.value + "");
			holder.tv_ucouitem_expire.setText("截止日期" + coupon.expire);
			holder.tv_ucouitem_name.setText(coupon.name);
			// Partner names longer than 12 characters are cut. A 15-character name shows its first
			// 12 characters followed by the suffix.
			if (coupon.partners.length() > 12) {
				holder.tv_ucouitem_pname.setText(coupon.partners.substring(0,
						12) + "。。。");
			} else {
				holder.tv_ucouitem_pname.setText(coupon.partners);
			}

			// 传入的已选优惠券在列表中出现时，记下它的位置
			if (isHaveCoupon && selectedCoupon != null) {
				if (coupon.id.equals(selectedCoupon.id)) {
					System.out.println("选中的有了");
					currentSelected = position;
				}
			}

			if (mChecked.get(position) || position == currentSelected) {
				holder.rb_ucoupon_item.setChecked(true);

			} else {
				holder.rb_ucoupon_item.setChecked(false);
			}
			holder.rb_ucoupon_item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 取消选择的逻辑
					if (currentSelected == position) {
						currentSelected = -1;
						preCurrrentSecleted = 0;
						// 当前选中的优惠券对象
						selectedCoupon = null;
					} else {

						// The coupon object is taken from mCoupons at this position, so the
						// returned coupon is the one shown in the row.
						selectedCoupon = (Coupon) getItem(position);
						// 得到当前选中的优惠券
						 currentSelected = position;
						mChecked.add(preCurrrentSecleted, false);
						preCurrrentSecleted = currentSelected;

					}

					// Redraws all rows so the previously checked radio is unchecked, since the
					// check state is recomputed from currentSelected.
					mAdapter.notifyDataSetChanged();
				}
			});
			return convertView;
		}

	}
	/**
	 * Caches a row's child views; it is stored as the row view's tag.
	 */
	private  class ItemHolder {
		public   RadioButton rb_ucoupon_item;
		public   TextView tv_ucouitem_value;
		public   TextView tv_ucouitem_name;
		public   TextView tv_ucouitem_expire;
		public   TextView tv_ucouitem_pname;
	}
	@Override
	public void initView() {
		// Views must be bound before listeners and the adapter use them; setControlsAdapter also
		// starts the first load.
		findViewWithId();
		setControlsListener();
		setControlsAdapter();
		mTvTitle.setText("使用优惠券");
		mTvAction.setVisibility(View.GONE);
		showNetWorkState();
		// Offline, the commit button is hidden and the placeholder text is set to the exact string
		// the placeholder click handler checks before retrying.
		if (!Utils.isNetWorkAvailable(this)) {
			btn_ucoupon_commit.setVisibility(View.GONE);
			tv_ucoupon_placeholder.setText("网络连接后，请点击重新加载!");
		}
		// The progress dialog is dismissed by ResponseProcessor on either success or error.
		showProgress();
		
		
	}
}
