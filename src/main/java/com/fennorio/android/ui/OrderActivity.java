/*
 * Shows a checkout screen for the products read from the Cart, with per-item and overall amounts
 * split into an online part and an offline remainder. The shipping address comes either from the
 * first entry of the user's address list, fetched on start, or from ShipLocationActivity. Both
 * paths write the shared name, phone, address and post fields that buildParams reads later.
 * Submitting turns the products and address into one Gson JSON string and POSTs it with Volley.
 * When the reply has a true result, the cart is cleared and a dialog offers to pay the returned
 * online amount.
 */
package com.fennorio.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.fennorio.android.R;
import com.fennorio.android.bean.ProductOrder;
import com.fennorio.android.bean.UserAddress;
import com.fennorio.android.db.cart.Cart;
import com.fennorio.android.global.GlobalContent;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.Mylogger;
import com.fennorio.android.util.RequestHelper;
import com.fennorio.android.util.Utils;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends BaseActivity {

	private LinearLayout ordersWrapper;
	/**
	 * Loaded once in onCreate and never reloaded; renderView and buildParams both walk this same
	 * list, so the screen and the submitted order always describe the same items.
	 */
	private List<SpecialProductDetailActivity.Product> products;
	private RequestHelper requestHelper;

	/**
	 * Request code passed to startActivityForResult in choiceAddress and checked again in
	 * onActivityResult.
	 */
	private final static int PICK_ADDRESS = 1;
	private String addressId = null;
	private String name = null;
	/**
	 * Acts as the gate for submitting: buildParams returns null while this is null, so the
	 * checkout button only shows the address error until fillAddress or the picker has set it.
	 */
	private String address = null;
	private String phone = null;
	private String post = null;
	/**
	 * Progress dialog created by fillAddress and dismissed by both of its callbacks.
	 */
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);

		requestHelper = RequestHelper.getInstance(this);

		findViewById(R.id.up_indicator).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});

		Cart cart = new Cart(this);
		products = cart.getProducts();

		findViewById(R.id.checkout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						submitOrder();
					}
				});

		findViewById(R.id.address_row).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						choiceAddress();
					}
				});

		ordersWrapper = (LinearLayout) findViewById(R.id.orders);

		// Must come after ordersWrapper and products are assigned above, because it reads both.
		renderView();

		// 有网络时加载默认收货地址
		if (checkNetWork()) {
			fillAddress();
		} else {

			showToast("当前网络没有设置，请检查网络设置！");
		}

	}

	/**
	 * Inflates one order_item row per product and sums the totals as it goes. With price 100,
	 * count 2 and deposit 30, fullPrice is 200, online is 30*2=60 and offline is 140. With deposit
	 * 0, online is the full 200 and offline is 0.
	 */
	private void renderView() {

		String currency = getResources().getString(R.string.currency);

		double totalOffline = 0.00;
		double totalOnline = 0.00;

		int len = products.size();
		for (int i = 0; i < len; i++) {

			SpecialProductDetailActivity.Product product = products.get(i);
			View view = getLayoutInflater().inflate(R.layout.order_item,
					ordersWrapper, false);

			TextView n = (TextView) view.findViewById(R.id.name);
			TextView number = (TextView) view.findViewById(R.id.num);
			TextView bePayment = (TextView) view.findViewById(R.id.deposit);

			TextView shipFee = (TextView) view.findViewById(R.id.ship_fee);
			TextView price = (TextView) view.findViewById(R.id.price);
			TextView subTotal = (TextView) view.findViewById(R.id.sub_total);

			// 包邮和快递的显示
			if (product.shipType != 1) {
				// Runs for any shipType other than 1; for shipType 1 the ship-fee view keeps
				// whatever text the layout gives it.
				shipFee.setText("快递  " + withUnits(currency + product.expressFee, true));
			}
			// 数量显示
			number.setText(withUnits(product.count + "", false));
			// 商品名字显示
			n.setText(product.name);
			// A zero deposit means the item is paid in full online, so the deposit column shows
			// the unit price instead.
			if (product.deposit == 0) {
				bePayment.setText(withUnits(currency + product.price + "",
						true));
			} else {
				bePayment.setText(withUnits(currency + (product.deposit + "")
						+ " (定金)", true));
			}
			price.setText(withUnits(currency + product.price, true));

			NetworkImageView imageView = (NetworkImageView) view
					.findViewById(R.id.image);
			imageView
					.setImageUrl(product.image, requestHelper.getImageLoader());

			double fullPrice = product.price * product.count;

			double online = product.deposit == 0 ? fullPrice : product.deposit
					* product.count;
			double offline = fullPrice - online;
			totalOffline += offline;
			totalOnline += online;
			// The doubles are appended with their default string form, so an amount of 60 appears
			// as 60.0.
			String subTotalString = "小记: ";
			subTotalString += "   线上支付" + currency + (online);
			subTotalString += "    线下支付" + currency + (offline);
			subTotal.setText(subTotalString);

			ordersWrapper.addView(view);
		}

		String total = "总计: ";
		total += "   线上支付" + currency + (totalOnline);
		total += "    线下支付" + currency + totalOffline;
		((TextView) findViewById(R.id.total)).setText(total);
	}

	/**
	 * Appends the per-piece unit, with an optional slash before it. For example, withUnits("2",
	 * false) gives "2件", and a true flag puts "/" between the value and the unit.
	 */
	private String withUnits(String stuff, boolean withSlash) {
		return stuff + (withSlash ? "/" : "") + "件";
	}

	/**
	 * Opens the address list in pick mode; the chosen address comes back through onActivityResult
	 * under PICK_ADDRESS.
	 */
	public void choiceAddress() {
		Intent shipLocationIntent = new Intent(OrderActivity.this,
				ShipLocationActivity.class);
		shipLocationIntent.putExtra("pick", true);
		startActivityForResult(shipLocationIntent, PICK_ADDRESS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both checks must pass, so a cancelled picker leaves the address already shown and stored
		// untouched. The "s" extra is only display text, while the separate extras feed
		// buildParams.
		if (resultCode == RESULT_OK && requestCode == PICK_ADDRESS) {
			((TextView) findViewById(R.id.address)).setText(data
					.getStringExtra("s"));
			addressId = data.getStringExtra("id");
			name = data.getStringExtra("name");
			phone = data.getStringExtra("phone");
			address = data.getStringExtra("address");
			post = data.getStringExtra("post");
		}
	}

	/**
	 * A null map from buildParams means no address is known yet, and the user gets an alert
	 * instead of a request.
	 */
	private void submitOrder() {
		Map<String, String> params = buildParams();

		if (params == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setMessage(R.string.address_error);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.dialog_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		} else {

			// getParams is overridden to return the map built above, so Volley form-encodes its
			// single "v" entry as the POST body.
			StringRequest stringRequest = new StringRequest(
					Request.Method.POST, "https://api.shop.example/v1/goods/order",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {

							try {
								Mylogger.d("请求订单信息", response.toString());
								// A body that is not JSON, or lacks result, on or o, ends in the
								// catch below without any message to the user.
								onSubmitOrderSuccess(new JSONObject(response));
							} catch (JSONException e) {
								System.out.println("异常" + e.toString());

							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d("提交订单错了", error.toString());
							// Volley network or HTTP errors only produce a generic
							// connection-failure toast.
							showToast(getString(R.string.connect_network_fail));
						}
					}) {

				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					return params;
				}

			};

			RequestHelper.getInstance(this).addToRequest(stringRequest);

		}
	}

	/**
	 * Expects a boolean "result", then reads "on" as the amount due online and "o" as the order
	 * id. getBoolean and getString throw JSONException when a key is missing, and the caller
	 * catches it.
	 */
	private void onSubmitOrderSuccess(JSONObject response) throws JSONException {

		Log.d(this, response.toString());
		boolean result = response.getBoolean("result");
		if (result) {
			// 清空购物车
			new Cart(this).clear();
			// Finishes the activity registered under the CartActivity key in GlobalContent, whose
			// contents were just cleared.
			GlobalContent.SPECIACTIVITIES.get("CartActivity").finish();
			final String onlineAmount = response.getString("on");
			final String orderId = response.getString("o");
			final String currency = getResources().getString(R.string.currency);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setMessage("成功下单, 您需要在线支付: " + currency + onlineAmount);
			builder.setPositiveButton("马上支付",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Payment starts only for a non-empty amount that is not exactly "0".
							// For example, "60.0" opens PaymentActivity, while "0" just closes the
							// dialog. orderType 3 is the value OrderSuccessActivity treats as a
							// product order.
							if (onlineAmount.length() != 0
									&& !onlineAmount.equals("0")) {
								Intent paymentIntent = new Intent(
										OrderActivity.this,
										PaymentActivity.class);
								paymentIntent.putExtra("orderType", 3);
								paymentIntent.putExtra("orderAmount",
										onlineAmount);
								paymentIntent.putExtra("orderId", orderId);
								paymentIntent.putExtra("orderName", "手机端商品订单支付");
								startActivity(paymentIntent);
							}

						}
					});
			builder.setNegativeButton("稍后支付",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		} else {
			showToast("订单提交失败!");
		}
	}

	/**
	 * Builds the order payload, or returns null when no address has been set. The product list is
	 * filled in either way, but only serialized once the address is present.
	 */
	public Map buildParams() {

		ProductOrder pros = new ProductOrder();
		int len = products.size();
		for (int i = 0; i < len; i++) {
			SpecialProductDetailActivity.Product product = products.get(i);
			SinglePro pro = new SinglePro();
			pro.setB("");
			pro.setC("");
			pro.setDm("");
			pro.setEm("");
			pro.setO("");
			pro.setN(product.count + "");
			// An installFee of 0 gives "1", and any other value, such as 15, gives "2".
			pro.setI(product.installFee == 0 ? "1" : 2 + "");
			// shipType 1 is sent as self-pickup; every other type is sent as express delivery.
			pro.setEt(product.shipType == 1 ? "自提" : "快递");
			pro.setP(product.price + "");
			pro.setId(product.id);
			pros.p.add(pro);
		}
		Map<String, String> maps = null;
		if (address != null) {
			Address addree = new Address();
			addree.setA(address);
			addree.setC(name);
			addree.setP(phone);
			addree.setZ(post);
			pros.setE(addree);
			pros.setI("");
			pros.setU(Authenticator.getInstance(this).getUid());
			pros.setN(((EditText) findViewById(R.id.comment)).getText()
					.toString());// 备注
			maps = new HashMap<String, String>();
			// The whole order, with its product list, address, uid and the comment box text, goes
			// out as a single JSON string under the form key "v".
			maps.put("v", new Gson().toJson(pros).toString());
			Mylogger.d("提交的参数", maps.get("v").toString());
		}

		return maps;
	}

	// 字段名即提交的 JSON 键名
	public class SinglePro {
		/**
		 * buildParams always sets b, c, dm, em and o to empty strings; only et, i, id, n and p
		 * carry product data.
		 */
		public String b;
		public String c;
		public String dm;
		public String et;// 自提或者快递
		public String em;
		/**
		 * Holds the "1" or "2" that buildParams derives from installFee.
		 */
		public String i;

		public String id;
		public String p;
		/**
		 * Quantity, sent as a string.
		 */
		public String n;
		public String o;

		public String getB() {
			return b;
		}

		public void setB(String b) {
			this.b = b;
		}

		public String getC() {
			return c;
		}

		public void setC(String c) {
			this.c = c;
		}

		public String getDm() {
			return dm;
		}

		public void setDm(String dm) {
			this.dm = dm;
		}

		public String getEt() {
			return et;
		}

		public void setEt(String et) {
			this.et = et;
		}

		public String getEm() {
			return em;
		}

		public void setEm(String em) {
			this.em = em;
		}

		public String getI() {
			return i;
		}

		public void setI(String i) {
			this.i = i;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getN() {
			return n;
		}

		public void setN(String n) {
			this.n = n;
		}

		public String getO() {
			return o;
		}

		public void setO(String o) {
			this.o = o;
		}

		public String getP() {
			return p;
		}

		public void setP(String p) {
			this.p = p;
		}

	}

	// 字段名即提交的 JSON 键名
	public class Address {
		/**
		 * Filled in buildParams from the activity's address, name, phone and post fields, in that
		 * order.
		 */
		public String a;
		public String c;
		public String p;
		public String z;

		public String getA() {
			return a;
		}

		public void setA(String a) {
			this.a = a;
		}

		public String getC() {
			return c;
		}

		public void setC(String c) {
			this.c = c;
		}

		public String getP() {
			return p;
		}

		public void setP(String p) {
			this.p = p;
		}

		public String getZ() {
			return z;
		}

		public void setZ(String z) {
			this.z = z;
		}

	}

	/**
	 * POSTs with empty params to the address list URL, with the user's uid in the query string.
	 * GET responses are cached for 15 s (15*1000 ms). The progress dialog can be cancelled, but
	 * the request still completes.
	 */
	public void fillAddress() {

		String url = "https://api.shop.example/v1/user/addresses" + "?uid="
				+ Authenticator.getInstance(OrderActivity.this).getUid();

		dialog = ProgressDialog.show(OrderActivity.this, "", "正在加载...");
		dialog.setCancelable(true);
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(15 * 1000);
		RequestParams params = new RequestParams();
		http.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}

						UserAddress addresss = Utils.jsonTobean(
								responseInfo.result, UserAddress.class);
						// When the list is empty, the fields keep their earlier values; on first
						// load they stay null, so submitting shows the address error.
						if (addresss.getData().size() == 0) {
							showToast("您还没有添加地址哦！");
						} else {
							
							Authenticator.getInstance(OrderActivity.this);
							// Only the first returned address is used. post is reset to empty
							// because this path has no postcode, and addressId is left unchanged.
							address = addresss.getData().get(0).getAddress();
							name = addresss.getData().get(0).getName();
							phone = addresss.getData().get(0).getPhone();
							post = "";
							((TextView) findViewById(R.id.address)).setText(name
									+ "," + phone + "," + address);
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {

						// Any failure just dismisses the dialog and shows the connection-failure
						// toast.
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						showToast(getString(R.string.connect_network_fail));
					}
				});

	}

}
