/*
 * Shows the signed-in user's activity orders in a pull-to-refresh list, fetched from a JSON
 * endpoint through Volley ten at a time. initView wires the views, then setControlsAdapter creates
 * the shared orders list and adapter and requests page 1. Pulling down clears the list and reloads
 * page 1, and pulling up requests the next page. OrdersResponseProcessor appends each parsed entry
 * to orders and refreshes OrderAdapter, which draws each order with a QR code, a payment action
 * and a contact action. currentPage is state shared by the refresh listener, the request builder
 * and the error handler.
 */
package com.fennorio.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fennorio.android.R;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.Mylogger;
import com.fennorio.android.util.RequestHelper;
import com.fennorio.android.zxing.encoding.EncodingHandler;
import com.google.zxing.WriterException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActOrdersActivity extends BaseActivity {

	/**
	 * onResponse fills fields a through e from the JSON keys of the same names, each read as a
	 * string.
	 */
	static class Order {
		public String a; // 活动id
		public String n; // 活动名称
		public String c; // 验证码
		public String ps; // 活动支付状态
		public String po; // 订单号
		public String d;
		public String pf; // 报名费用
		public String pb;
		public String p; // 商家电话
		public String adr; // 活动地址
		public String pr; // 商家
		public String e; // 过期时间
		public String zt;
		public String fc;
		public String u;
		public String cn;
	}

	private PullToRefreshListView listView;
	private OrderAdapter adapter;
	private List<Order> orders;
	private final String url = "https://api.app.example/v1/user/activities";
	/**
	 * Holds the 1-based page most recently requested. A pull-up raises it before sending, and a
	 * failed request lowers it again, but never below 1.
	 */
	private int currentPage = 1;
	private String uid;
	/**
	 * getView reassigns this field on every call, so the click listeners capture the local
	 * finalHolder instead of reading the field later.
	 */
	ViewHolder holder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_orders);
		initView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked, so any activity that returns result code 1 triggers a
		// reload from page 1. The payment screen is started for a result from the adapter.
		if (resultCode == 1) {
			currentPage = 1;
			loadOrders(currentPage);
			// Volley delivers its callbacks later on the main thread, so this clear still runs
			// before the new page's entries are appended.
			orders.clear();
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void loadOrders(int page) {
		// For example, page 3 builds "?u=<uid>&page=3&per=10". uid is set in setControlsAdapter,
		// so this must not run before that method.
		String reqURL = url + "?u=" + uid + "&page=" + page + "&per=10";
		Log.d(this, reqURL);
		// One processor object serves as both the success listener and the error listener for the
		// request.
		OrdersResponseProcessor processor = new OrdersResponseProcessor();
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
				reqURL, null, processor, processor);
		RequestHelper.getInstance(this).addToRequest(req);
	}

	@Override
	public void findViewWithId() {
		mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
		mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
		mTvAction = (TextView) findViewById(R.id.tv_common_baction);
		listView = (PullToRefreshListView) findViewById(R.id.list);

	}

	@Override
	public void setControlsListener() {
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void setControlsAdapter() {
		// uid has to be assigned here, before the first loadOrders call at the end of this method
		// builds its URL.
		uid = Authenticator.getInstance(this).getUid();
		orders = new LinkedList<Order>();
		adapter = new OrderAdapter();
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				currentPage = 1;
				orders.clear();
				adapter.notifyDataSetChanged();
				loadOrders(currentPage);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The pre-increment means that from page 1 this requests page 2. onErrorResponse
				// rolls the counter back if the request fails.
				loadOrders(++currentPage);
			}
		});
		loadOrders(currentPage);
	}

	@Override
	public void initView() {
		// findViewWithId has to run first, because every step after it uses listView or the title
		// fields it assigns.
		findViewWithId();
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		setControlsListener();
		setControlsAdapter();
		mTvTitle.setText("活动订单");
		mTvAction.setVisibility(View.GONE);
		// The progress dialog shown here is dismissed by the success handler or by the error
		// handler.
		showProgress();
		showNetWorkState();
	}

	private class ViewHolder {
		public TextView desc;
		public TextView sepline;
		public TextView name;
		public TextView paymentButton;
		public TextView contactButton;
		public TextView partner;
		public TextView orderId;
		public TextView code;
		public LinearLayout header;
		public LinearLayout detail;
		
		public TextView tv_actord_remind;
		public LinearLayout ll_actord_btn;
		
		ImageView verify_codeimg;
	}

	class OrderAdapter extends BaseAdapter {

		public OrderAdapter() {
			super();
		}

		@Override
		public int getCount() {
			return orders.size();
		}

		@Override
		public Object getItem(int position) {
			return orders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Order order = (Order) getItem(position);
			// A new row inflates its layout and stores its looked-up views in a ViewHolder tag. A
			// recycled row gets its holder back from the tag, so every view state set below must
			// be set in both branches.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.act_order_item, parent, false);
				holder.desc = (TextView) convertView.findViewById(R.id.desc);
				holder.detail = (LinearLayout) convertView
						.findViewById(R.id.detail);
				holder.sepline = (TextView) convertView
						.findViewById(R.id.bottom_line);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.paymentButton = (TextView) convertView
						.findViewById(R.id.payment_button);
				holder.contactButton = (TextView) convertView
						.findViewById(R.id.contact_button);
				holder.code = (TextView) convertView.findViewById(R.id.code);
				holder.orderId = (TextView) convertView
						.findViewById(R.id.order_id);
				holder.partner = (TextView) convertView
						.findViewById(R.id.partner);
				holder.header = (LinearLayout) convertView
						.findViewById(R.id.header);
				holder.verify_codeimg = (ImageView) convertView.findViewById(R.id.verify_codeimg);
				holder.ll_actord_btn = (LinearLayout) convertView.findViewById(R.id.ll_actord_btn);
				holder.tv_actord_remind = (TextView) convertView.findViewById(R.id.tv_actord_remind);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			/** 订单为过期订单时隐藏支付联系按钮显示“已过期订单” */
			if(order.d.equals("本活动已过期")){
				// Each branch sets both views' visibility so that a recycled row does not keep the
				// state of the order it showed before.
				holder.tv_actord_remind.setVisibility(View.VISIBLE);
				holder.ll_actord_btn.setVisibility(View.GONE);
			} else {
				holder.tv_actord_remind.setVisibility(View.GONE);
				holder.ll_actord_btn.setVisibility(View.VISIBLE);
			}
			
			// Partner names longer than 8 characters are cut. For example, a 10-character name
			// shows its first 8 characters followed by "...".
			if (order.pr.length() > 8) {
				holder.partner.setText(order.pr.substring(0, 8) + "...");
			} else {
				holder.partner.setText(order.pr);
			}
			holder.partner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ActOrdersActivity.this,
							ActPartnersActivity.class);
					intent.putExtra("activityId", order.a);
					startActivity(intent);
				}
			});
			holder.code.setText(order.c);
			// If c contains "支付", it is shown as text only. Otherwise c is also encoded as a
			// 500-pixel QR bitmap, and tapping the image opens BigCodeShow with the same string.
			if (order.c.contains("支付")) {
				holder.verify_codeimg.setVisibility(View.GONE);
			} else {
				holder.verify_codeimg.setVisibility(View.VISIBLE);
				// 生成二维码
				try {
					Bitmap qrCodeBitmap = EncodingHandler.createQRCode(
							order.c, 500);
					holder.verify_codeimg.setImageBitmap(qrCodeBitmap);
					holder.verify_codeimg
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									Intent intent = new Intent();
									intent.setClass(ActOrdersActivity.this,
											BigCodeShow.class);
									intent.putExtra("contentString", order.c);
									startActivity(intent);
								}
							});
				} catch (WriterException e) {
					e.printStackTrace();
				}
			}
			String oid = order.po;
			// An empty po is shown in the highlight color with placeholder text. Any other value
			// is shown as is, in dark grey.
			if (order.po != null && order.po.length() == 0) {
				holder.orderId.setTextColor(getResources().getColor(
						R.color.high_light_color));
				oid = "不需要支付，暂无订单号";
			} else {
				holder.orderId.setTextColor(Color.parseColor("#333333"));
			}
			holder.orderId.setText(oid);
			holder.name.setText(order.n);
			holder.desc.setText(order.d);

			// This is an effectively-final copy, so the header listener keeps this row's holder
			// even after the shared field moves on to another row.
			final ViewHolder finalHolder = holder;
			holder.header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finalHolder.detail
							.setVisibility(finalHolder.detail.getVisibility() == View.GONE ? View.VISIBLE
									: View.GONE);
					// This reads detail's visibility after the toggle, so the separator line
					// appears only while the detail section is expanded.
					finalHolder.sepline
							.setVisibility(finalHolder.detail.getVisibility() == View.VISIBLE ? View.VISIBLE
									: View.GONE);
				}
			});
			Mylogger.d("ActOrdersActivity", order.n + " : " + order.ps);
			// Only ps equal to "0" enables payment. PaymentActivity is started with request code
			// 1, and a result code of 1 reloads the list in onActivityResult.
			if (order.ps.equals("0")) {
				holder.paymentButton.setText("支付");
				holder.paymentButton.setEnabled(true);
				holder.paymentButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ActOrdersActivity.this,
								PaymentActivity.class);
						intent.putExtra("orderId", order.po);
						intent.putExtra("orderName", "活动\" " + order.n + "\" 报名费");
						intent.putExtra("orderAmount", order.pf);
						intent.putExtra("orderType", 1);
						startActivityForResult(intent, 1);
					}
				});
			} else {
				// For any other status, the button shows the expiry time and is disabled, so a
				// listener left over from a recycled row cannot fire.
				holder.paymentButton.setText("过期时间:" + order.e);
				holder.paymentButton.setEnabled(false);
			}

			// The phone number is captured in a final local so both dialog callbacks can read it.
			final String phone = order.p;
			holder.contactButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(
									ActOrdersActivity.this);
							dialog.setMessage("是否拨打商家电话："+phone);
							dialog.setPositiveButton(R.string.dialog_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											String uri = "tel:" + phone;
											// ACTION_CALL places the call directly instead of
											// opening the dialer, and Android requires the
											// CALL_PHONE permission for it.
											Intent intent = new Intent(
													Intent.ACTION_CALL);
											intent.setData(Uri.parse(uri));
											startActivity(intent);
										}
									});
							dialog.setNegativeButton(R.string.dialog_cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});

							dialog.create().show();
						}
					});
			return convertView;
		}
	}

	private class OrdersResponseProcessor implements
			Response.ErrorListener, Response.Listener<JSONObject> {

		@Override
		public void onErrorResponse(VolleyError error) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			listView.onRefreshComplete();
			// This undoes the increment from onPullUpToRefresh, so the next pull-up asks for the
			// same page again.
			if (currentPage > 1) {
				currentPage--;
			}
			showToast(getString(R.string.connect_network_fail));
		}

		@Override
		public void onResponse(JSONObject response) {
			try {
				Mylogger.i("ActOrdersActivity", response.toString());
				// The response must hold a "data" array. If that array or any of the twelve keys
				// below is missing, a JSONException jumps to the catch, and entries parsed before
				// the failure stay in orders.
				JSONArray entries = response.getJSONArray("data");
				int len = entries.length();
				for (int i = 0; i < len; i++) {
					JSONObject entry = entries.getJSONObject(i);
					Order order = new Order();
					order.a = entry.getString("a");
					order.n = entry.getString("n");
					order.c = entry.getString("c");
					order.ps = entry.getString("ps");
					order.po = entry.getString("po");
					order.d = entry.getString("d");
					order.pf = entry.getString("pf");
					order.pb = entry.getString("pb");
					order.p = entry.getString("p");
					order.adr = entry.getString("adr");
					order.pr = entry.getString("pr");
					order.e = entry.getString("e");
					orders.add(order);
				}
				
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// An empty result hides the list itself. A non-empty result hides the placeholder
				// view instead.
				if (orders.size() == 0) {
					listView.setVisibility(View.GONE);
				} else {
					findViewById(R.id.placeholder).setVisibility(View.GONE);
				}
				
				// This ends the pull indicator for either refresh direction before the adapter
				// redraws the rows.
				listView.onRefreshComplete();
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				Log.d(this, e.getMessage());
			}
		}
	}

}
