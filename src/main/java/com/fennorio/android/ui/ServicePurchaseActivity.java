/*
 * Shows a service purchase screen built from the launching Intent's extras, works out how the
 * price is set, applies a coupon and posts the order. onCreate reads the name, description,
 * partner and price: a plain number fixes servicePrice, while a range or empty price hides the
 * amount and shows a typed-price field. The coupon comes from the Intent when fromcoupon is set,
 * from the first entry of a network coupon query, or from UseCouponActivity through
 * onActivityResult, and each path updates couponId, couponValue and the shown amount. The purchase
 * button checks any typed price, then purchase() posts the order and processResponse either opens
 * PaymentActivity or shows a success dialog.
 */
package com.fennorio.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.fennorio.android.R;
import com.fennorio.android.bean.Coupon;
import com.fennorio.android.global.GlobalContent;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.Mylogger;
import com.fennorio.android.util.RequestHelper;
import com.fennorio.android.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicePurchaseActivity extends BaseActivity {
    /**
     * Matched in onActivityResult to recognise the coupon picker's result; a result with any other
     * code, including the payment screen's 3, clears the chosen coupon there.
     */
    private final static int REQUEST_CODE = 1;
	private String serviceName;
	private TextView priceView;
	private TextView amountView;
	private String couponName = null;
	/**
	 * Subtracted from servicePrice to give amount.
	 */
	private double couponValue = 0.0;
	private String couponId = null;
	/**
	 * Stays 0 for range, empty or missing prices until the user types one and presses purchase.
	 */
	private double servicePrice = 0.0;
	/**
	 * servicePrice minus couponValue, floored at 0; used only for display.
	 */
	private double amount;
	private LinearLayout choiceCoupon;
	private String partners = "";// 选择代金券所需
	private String serviceId;// 选择代金券所需
	private String partnerId;// 选择代金券所需
	private String currency = "";// 货币符号
	private String mDescripation;// 详细信息
	private TextView tv_serpur_relu;//注释语
	private EditText inputPrice;//输入的价格
	/**
	 * When false, the purchase button requires a typed price and purchase() sends it as "pre";
	 * defaults to true when the extra is absent.
	 */
	private boolean paymentable;//是否是实时消费
	/**
	 * Trailing digits and dots of a range price; stays null for plain or empty prices, which turns
	 * off the upper-bound check.
	 */
	private String maxPrice;//定价的区间的最大值
	private String minPrice;//定价的区间的最小值
	private TextView picked;//显示使用的代金券
	/**
	 * Non-null means a coupon is applied; also passed to UseCouponActivity so it can show the
	 * current choice.
	 */
	private Coupon mCoupon;
	/**
	 * When true, the coupon comes from the Intent and a successful purchase finishes the partner
	 * screens.
	 */
	private boolean isFromCoupon = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_purchase);
		// Must run before picked and tv_serpur_relu are used below.
		findViewWithId();
		Intent intent = getIntent();
		currency = getResources().getString(R.string.currency);
		paymentable = intent.getBooleanExtra("paymentable", true);
		mDescripation = intent.getStringExtra("detail");
		serviceName = intent.getStringExtra("name");
		String nameLabel = getResources().getString(R.string.service_name_label);
		partners = intent.getStringExtra("partners");//partners
		serviceId = intent.getStringExtra("sid");//sid
		partnerId = intent.getStringExtra("pid");//pid
		
		
		if(TextUtils.isEmpty(mDescripation)){
			findViewById(R.id.ll_serpur_desc).setVisibility(View.GONE);
		}else{
			findViewById(R.id.ll_serpur_desc).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.tv_serpur_desc)).setText("\t\t"+mDescripation);
		}
		
		((TextView)findViewById(R.id.name)).setText(nameLabel + serviceName);
		((TextView)findViewById(R.id.partner_name)).setText("商家："+partners);
		priceView = (TextView)findViewById(R.id.price);
		amountView = (TextView)findViewById(R.id.amount);
		
		inputPrice = (EditText)findViewById(R.id.inputPrice);
		String price = getIntent().getStringExtra("price");
	
		// Example prices: "30" is digits only and "12.5" has a dot and no dash, so both are parsed
		// as fixed prices; "10-50" goes to the range branch; "0" and a missing price fall to the
		// last branch with servicePrice 0.
		if(price != null && !price.equals("0") && 0 != price.length()){
			if(TextUtils.isDigitsOnly(price)){
				servicePrice = Double.parseDouble(price);
				amountView.setText(currency + servicePrice);
				priceView.setText(currency + servicePrice);
			}else if(price.contains(".") && !price.contains("-")){
				servicePrice = Double.parseDouble(price);
				amountView.setText(currency + servicePrice);
				priceView.setText(currency + servicePrice);
			
			}else{
				// Walks back from the end, collecting digits and dots until another character. For
				// "10-50" it collects '0','5', stops at '-', and the reversed buffer gives
				// maxPrice "50", while the split gives minPrice "10".
				int length = price.length();
				StringBuffer strBuffer = new StringBuffer();
				for (int i = length - 1; i >= 0; i--) {
					if((price.charAt(i)>='0'&&price.charAt(i)<='9')||price.charAt(i)=='.'){
						strBuffer.append(price.charAt(i));
					}else{
						break;
					}
				}
				maxPrice = strBuffer.reverse().toString();
				String[] splitPrice = price.split("-");
				minPrice = splitPrice[0];
				System.out.println("最低价格"+minPrice.toString());
				priceView.setText(currency + price);
				amountView.setVisibility(View.GONE);
				tv_serpur_relu.setVisibility(View.VISIBLE);
	            inputPrice.setVisibility(View.VISIBLE);
	            servicePrice = 0;
			}
		}else if(price != null && price.equals("")){
			priceView.setText(currency + price);
			amountView.setVisibility(View.GONE);
			inputPrice.setVisibility(View.VISIBLE);
			tv_serpur_relu.setVisibility(View.VISIBLE);
			servicePrice = 0;
		}else{
			servicePrice = 0;
			amountView.setText(currency + servicePrice);
			priceView.setText(currency + servicePrice);
		}
		
		// When launched from a coupon, the coupon arrives as the "couponews" extra and no network
		// lookup is made.
		isFromCoupon = intent.getExtras().getBoolean("fromcoupon");
		if(isFromCoupon){
			mCoupon = (Coupon)intent.getExtras().get("couponews");
			if(mCoupon!=null){
				picked.setText(mCoupon.name);
				couponValue = mCoupon.value;
				couponId = mCoupon.id;
				// Example: servicePrice 30 with couponValue 10 shows 20; a coupon of 50 floors the
				// amount at 0. A zero-value coupon leaves the amount view unchanged.
				if (couponValue > 0) {
            		amount = servicePrice - couponValue;
            		if (amount < 0) {
            			amount = 0;
            		}
            		amountView.setText(currency + amount);
            	}
			}else {
				picked.setText("选择代金券");
			}
		}else {
			// GoodCouponResponse dismisses the progress dialog on both success and error.
			if(Utils.isNetWorkAvailable(ServicePurchaseActivity.this)){
				showProgress();
				getCouponByNet();
			}else {
				picked.setText("选择代金券");
			}
		}
		
		choiceCoupon = (LinearLayout)findViewById(R.id.choice_coupon);
		
		choiceCoupon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				choiceCoupon();
			}
		});
		setUpIndicator();
		findViewById(R.id.purchase_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only typed-price mode is checked; a fixed price goes straight to purchase().
				if(!paymentable){
				      
					  String tempPrice = inputPrice.getText().toString();
					  // isDigitsOnly rejects dots and signs, so "12.5" is refused here even though
					  // ranges may hold decimals.
					  if(TextUtils.isEmpty(tempPrice)|| !TextUtils.isDigitsOnly(tempPrice)){
						  Toast.makeText(ServicePurchaseActivity.this, "输入的价格有误", Toast.LENGTH_LONG).show();
						  return;
					  }
					 
					 servicePrice = Double.parseDouble(tempPrice);
				      try {
				    	  // Both coupon branches apply the same lower bound: below 0 with no
				    	  // range, below minPrice with one. For range "10-50", typing 5 is
				    	  // refused. Errors from parsing minPrice are printed and the checks go
				    	  // on.
				    	  if(mCoupon!=null){
				    		  if (maxPrice == null) {
				    			  if(servicePrice < 0){
				    				  showToast("请输入合理价格");
				    				  return;
										}
				    		  }else{
								 
				    			  if(servicePrice < Double.valueOf(minPrice)){
										showToast("请输入合理价格");
										return;
									}
				    		  }
				    		 
				    	  }else {
				    		  if (maxPrice == null) {
				    			  if ( servicePrice < 0 ) {
										showToast("请输入合理价格");
										return;
									}
				    		  }else{
				    			  if ( servicePrice < Double.valueOf(minPrice)) {
										showToast("请输入合理价格");
										return;
									}
				    		  }
							 }
					} catch (Exception e) {
						System.out.println(e.toString());
					}
	                  
					  // The upper bound is checked only when maxPrice is a plain decimal number;
					  // with "10-50", typing 60 is refused.
					  if(maxPrice != null&&maxPrice.matches("[0-9]+(\\.[0-9]+)?")){
						  if(servicePrice > Double.parseDouble(maxPrice)){
							  Toast.makeText(ServicePurchaseActivity.this, "输入的价格太高了", Toast.LENGTH_LONG).show();
							  
							  return;
							  
						  }
					
					
					  }
					  
					  
					  
				  }
				
				
				purchase();
			}
		});
	}

	/**
	 * Passes the partner, service and current price to UseCouponActivity; in typed-price mode the
	 * price is the last accepted typed value or 0.
	 */
	private void choiceCoupon() {
		Intent intent = new Intent(this, UseCouponActivity.class);
		intent.putExtra("refer", "purchase"); // 跳转到 UseCouponActivity 的来源
		intent.putExtra("partners", partners);
		intent.putExtra("price", servicePrice);
		intent.putExtra("serviceId", serviceId);
		intent.putExtra("partnerId", partnerId);
		if(mCoupon!=null){
			intent.putExtra("isHaveCoupon", true);
			intent.putExtra("mCoupon", mCoupon);
		}
		startActivityForResult(intent, REQUEST_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK result with a non-null "selectedCoupon" takes id, name and value from separate
		// extras; a null coupon or any other result clears all coupon state and shows the
		// undiscounted price.
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			mCoupon= (Coupon) data.getExtras().get("selectedCoupon");
			if(mCoupon!=null){
				couponId = data.getStringExtra("id");
				couponName = data.getStringExtra("name");
				couponValue = data.getDoubleExtra("value", 0.0);
				if(couponName!=null){
					picked.setText(couponName);
				}else {
					picked.setText("选择代金券");
				}
				
				// Same floor-at-zero discount as in onCreate.
				if (couponValue > 0) {
            		amount = servicePrice - couponValue;
            		if (amount < 0) {
            			amount = 0;
            		}
            		amountView.setText(currency + amount);
            	}
			}else {
				picked.setText("选择代金券");
				mCoupon = null;
                couponId = null;
                couponValue = 0;
                couponName = "";
                amountView.setText(currency + servicePrice);
			}
			
			
		}else {
			picked.setText("选择代金券");
            mCoupon = null;
            couponId = null;
            couponValue = 0;
            couponName = "";
            amountView.setText(currency + servicePrice);
            System.out.println("进来");
		}
	}

	private void purchase() {
		PaymentResponseProcessor processor = new PaymentResponseProcessor();
		// Volley calls getParams when it builds the request body, so the values are the couponId
		// and servicePrice current at that time.
		StringRequest req = new StringRequest(Request.Method.POST, "http://api.service.example/v1/user/servicebuy", processor, processor) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				Authenticator authenticator = Authenticator.getInstance(ServicePurchaseActivity.this);
				params.put("c", authenticator.getCityId());
				params.put("u", authenticator.getUid());
				// "s", "f" and "p" are read again from the launching Intent.
				params.put("s", getIntent().getStringExtra("sid"));
				params.put("f", getIntent().getStringExtra("fid"));
				params.put("p", getIntent().getStringExtra("pid"));
				
				// "cpi" is left out when no coupon is applied.
				if (couponId != null && couponId.length() > 0) {
				    params.put("cpi", couponId);
				}
				if (!paymentable) {
					// A typed price of 0 is sent as 0.01 and also stored back into servicePrice.
					if(servicePrice==0){
						servicePrice = 0.01;
					}
					
					params.put("pre", String.valueOf(servicePrice));
				}
				Log.d(ServicePurchaseActivity.this, params.toString());
				return params;
			}
		};
		RequestHelper.getInstance(this).addToRequest(req);
	}
	
	/**
	 * Sends a successful reply to processResponse and any Volley error to a connection-failure
	 * toast.
	 */
	private class PaymentResponseProcessor implements com.android.volley.Response.Listener<String>, Response.ErrorListener {
		public void onResponse(String response) {
			processResponse(response);
		}

		public void onErrorResponse(VolleyError error) {
			showToast(getResources().getString(R.string.connect_network_fail));
		}
	}
	
	/**
	 * Expects a JSON object with a boolean "result"; false shows "msg". A JSONException is caught
	 * with no message, so a malformed reply shows nothing.
	 */
	private void processResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			if (!json.getBoolean("result")) {
				showToast(json.getString("msg"));
			} else {
				if (isFromCoupon) {
					// Finishes the partner list and partner detail screens registered in
					// GlobalContent.SPECIACTIVITIES if present; the loop body does not use i.
					for (int i = 0; i < GlobalContent.SPECIACTIVITIES.size(); i++) {
						if(GlobalContent.SPECIACTIVITIES.containsKey("PartnersActivity")){
							PartnersActivity partAcitivity =	(PartnersActivity) GlobalContent.SPECIACTIVITIES.get("PartnersActivity");
							if(partAcitivity!=null){
								partAcitivity.finish();
							}
						}
						
						if(GlobalContent.SPECIACTIVITIES.containsKey("PartnerDetailActivity")){
							PartnerDetailActivity partdetailAciti =	(PartnerDetailActivity) GlobalContent.SPECIACTIVITIES.get("PartnerDetailActivity");
							if(partdetailAciti!=null){
								partdetailAciti.finish();
							}
						}
						
						
					}
					GlobalContent.ISREFRESHCOUPON = false;
				}
				// The server's paymentable shadows the field of the same name.
				boolean paymentable = json.getBoolean("paymentable");
				// 返回的金额为0时不进入支付中心，直接弹出dialog提示服务购买成功
				if (paymentable && !"0".equals(json.getString("amount"))) {
					Intent intent = new Intent(this, PaymentActivity.class);
					intent.putExtra("orderId", json.getString("orderid"));
					intent.putExtra("orderName", "\"" + serviceName + "\" 服务线上支付金额");
					intent.putExtra("orderAmount", "" + json.getDouble("amount"));
					intent.putExtra("orderType", 2);
					intent.putExtra("back", 1);
					startActivityForResult(intent, 3);
				} else {
					// The dialog's confirm button dismisses it and leaves the screen through
					// onBackPressed.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(true);
					builder.setMessage("服务购买成功，请进入 “我的订单／服务订单” 查看验证码！");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							onBackPressed();
						}
					});
					builder.show();
				}
			}
		} catch (JSONException e) {
		}
	}

	@Override
	public void findViewWithId() {
		tv_serpur_relu = (TextView)findViewById(R.id.tv_serpur_relu);
 		picked = (TextView)findViewById(R.id.picked);
	}
    /**
     * 根据用户的uid获取自己的代金券
     * */
    private void getCouponByNet(){
    	// The partner name is URL-encoded as UTF-8 because it may hold non-ASCII text; the other
    	// values are appended as they are.
    	String uid = Authenticator.getInstance(ServicePurchaseActivity.this).getUid();
		String cid = Authenticator.getInstance(ServicePurchaseActivity.this).getCityId();
		GoodCouponResponse responseProcessor = new GoodCouponResponse();
		String url = "http://api.service.example/v1/user/servicecoupons" + "?p=1&" + "u=" + uid + "&c=" + cid + "&t=1";
		String partner ;
		try {
			partner = URLEncoder.encode(partners,"utf-8");
		} catch (UnsupportedEncodingException e) {
			partner = partners;
		}
		url = url + "&pn=" + partner + "&pi=" + partnerId + "&s=" + serviceId;
		Mylogger.d("请求的url", url);
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, responseProcessor, responseProcessor);
		RequestHelper.getInstance(ServicePurchaseActivity.this).addToRequest(req);
    }
    
	/**
	 * Implements the raw Listener, so the reply arrives as Object and is cast to JSONObject.
	 */
	private class GoodCouponResponse implements com.android.volley.Response.ErrorListener, Response.Listener{

		@Override
		public void onResponse(Object response) {
			if (progressDialog != null&&progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			JSONObject json;
			try {
				Mylogger.d("请求的数据", response.toString());
				json = (JSONObject)response;
				if (!json.getBoolean("result")) {
					picked.setText("选择代金券");
				}else {
					JSONArray entries = json.getJSONArray("data");
					if(entries.length()<1){
						picked.setText("选择代金券");
					}else {
						// Only the first returned coupon is applied. face_value is read with
						// getInt, so a fractional value is truncated.
						JSONObject entry = entries.getJSONObject(0);
						mCoupon = new Coupon();
						mCoupon.id = entry.getString("id");
						mCoupon.partners = entry.getString("partners");
						mCoupon.status = entry.getString("status");
						mCoupon.name = entry.getString("coupon_name");
						mCoupon.value = entry.getInt("face_value");
						mCoupon.expire = entry.getString("rule_expire_datetime");
						mCoupon.paymentPrice = entry.getString("payment_price");
						mCoupon.orderId = entry.getString("orderid");
						mCoupon.pids = entry.getString("pids");
						if(mCoupon!=null){
							picked.setText(mCoupon.name);
							couponValue = mCoupon.value;
							couponId = mCoupon.id;
							if (couponValue > 0) {
			            		amount = servicePrice - couponValue;
			            		if (amount < 0) {
			            			amount = 0;
			            		}
			            		amountView.setText(currency + amount);
			            	}
						}else {
							picked.setText("选择代金券");
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				picked.setText("选择代金券");
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// Dismisses the progress dialog, shows a busy message and leaves no coupon shown as
			// chosen.
			if (progressDialog != null&&progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			showToast("服务器繁忙，请稍等。。。");
			picked.setText("选择代金券");	
		}
		
	}
}
