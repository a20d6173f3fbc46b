/*
 * Registration screen. The user enters a phone number, requests an SMS code, and submits phone,
 * code, nickname, password and an invitation code to the server. Requesting a code starts a
 * Handler-driven countdown on the get-code view; it blocks repeat requests until it ends or a
 * failed response stops it early. While the activity is started, an SMS receiver fills the code
 * field from incoming messages. A successful registration stores the returned uid and login flags
 * in shared preferences, then forwards to the activity matched by the cls extra, or to
 * MainActivity.
 */
package com.fennorio.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fennorio.android.R;
import com.fennorio.android.receiver.SMSBroadCastReceiver;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.ParameterChecker;
import com.fennorio.android.util.PrefReader;
import com.fennorio.android.util.RequestHelper;
import com.fennorio.android.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 注册界面
 *
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {


	private Button btn_register;

	private EditText et_regist_phone;

	private TextView tv_regist_getcode;

	private EditText et_regist_inputcode;

	private EditText et_regist_nickname;

	private EditText et_regist_pwd;

	private EditText et_regist_recomocode;

	private TextView tv_register_agreement;

	/**
	 * Countdown value shown on the get-code view; 60 means idle or just started.
	 */
	private int seconds = 60;

	private Handler handler = new Handler();

	/**
	 * True from startTimer until resetTiming. Together with seconds below 60 it blocks new code
	 * requests.
	 */
	private boolean waiting = false;

	private SMSBroadCastReceiver mSMSBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initView();
	}

	public void login(View view){
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);

	}

	/**
	 * Opens WebViewActivity with fixed type and id extras.
	 */
	public void reviewAgreement(){
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("type", 2);
		intent.putExtra("id", 0);
		startActivity(intent);

	}


	/**
	 * A failed code request sets this to 1 so the next tick ends the countdown; 0 lets the
	 * countdown keep running.
	 */
	private int stopTimer = 0;
	/**
	 * Each tick decrements seconds and reposts itself after 1000 ms. Starting from 60 it shows 59
	 * down to 1. The tick after showing 1 finds seconds at 1, so it restores the request_code text
	 * and calls resetTiming.
	 */
	private Runnable updateTimer = new Runnable() {
		@Override
		public void run() {
			synchronized (this) {
				if (seconds > 1 && stopTimer == 0) {
					tv_regist_getcode.setText("" + (--seconds));
					handler.postDelayed(this, 1000);
				} else {
					handler.removeCallbacks(this);
					tv_regist_getcode.setText(getResources().getString(R.string.request_code));
					resetTiming();
				}
			}
		}
	};

	/**
	 * Posts the first tick after 1 ms, so seconds drops to 59 almost at once and the guard in
	 * requestCaptcha takes effect.
	 */
	private void startTimer() {
		seconds = 60;
		waiting = true;
		int color = getResources().getColor(R.color.disabled_color);
		tv_regist_getcode.setBackgroundColor(color);
		handler.postDelayed(updateTimer, 1);
	}

	/**
	 * 请求验证码
	 *
	 * @param view
	 */
	public void requestCaptcha(final View view) {
		// Goes ahead unless a countdown is running, meaning waiting is true and seconds has left
		// 60.
		if (!(seconds != 60 && waiting)) {
			String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			startTimer();
			// Posts to the same endpoint that register uses, but with only the phone number and
			// device id as parameters.
			StringRequest req = new StringRequest(Request.Method.POST, "https://api.service.example/v1/user/rgst3",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {

							try {
								JSONObject json = new JSONObject(response);

								// A false result sets stopTimer so the countdown ends on its next
								// tick. It also shows the server msg in a dialog that ignores
								// touches outside it.
								if (!json.getBoolean("result")) {
									stopTimer = 1;
									AlertDialog.Builder dialog = new AlertDialog.Builder(
											RegisterActivity.this);

									dialog.setMessage(json.getString("msg"));
									dialog.setPositiveButton(R.string.dialog_ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();

												}
											});
									AlertDialog alertDialog = dialog.show();
									alertDialog.setCanceledOnTouchOutside(false);
								}

							} catch (JSONException e) {
								Log.d(this, e.getMessage());
							} finally {
								// onClick made the get-code view unclickable; it is re-enabled
								// whatever the response held.
								tv_regist_getcode.setClickable(true);
							}
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.d(this, error.toString());
					tv_regist_getcode.setClickable(true);
					// A network failure also ends the countdown early, so the user can request
					// again.
					stopTimer = 1;

					AlertDialog.Builder dialog = new AlertDialog.Builder(RegisterActivity.this);
					dialog.setMessage(R.string.connect_network_fail);
					dialog.setCancelable(true);
					dialog.setPositiveButton(R.string.dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					dialog.show();
				}
			}) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					Map<String, String> user = new HashMap<String, String>();
					// The phone number is read from the field when Volley builds the request body,
					// not when requestCaptcha runs.
					user.put("u", ((EditText) findViewById(R.id.et_regist_phone))
							.getText().toString());
					user.put("d", androidID);
					Log.d(this, user.toString());
					return user;
				}
			};
			RequestHelper.getInstance(this).addToRequest(req);

		}

	}

	/**
	 * Returns the timer state to idle, so the guard in requestCaptcha lets a new request through.
	 */
	private void resetTiming() {

		stopTimer = 0;
		seconds = 60;
		waiting = false;

		tv_regist_getcode.setClickable(true);
		int color = getResources().getColor(R.color.gray);
		tv_regist_getcode.setBackgroundColor(color);
	}

	/**
	 * 提交数据
	 */
	public void submit() {

		Map<String, String> user = new HashMap<String, String>();

		String u = et_regist_phone.getText().toString();
		String v = et_regist_inputcode.getText().toString();
		String n = et_regist_nickname.getText().toString();
		String p = et_regist_pwd.getText().toString();
		String inv = et_regist_recomocode.getText().toString();
		String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		user.put("u", u);
		user.put("d", androidID);
		user.put("v", v);
		// Only the output of Authenticator.encrypt is sent, not the typed password.
		user.put("p", Authenticator.encrypt(p));
		// cid is read from preferences and is empty when none is stored.
		user.put("c", PrefReader.getInstance(this).get("cid", ""));
		user.put("n", n);
		user.put("a", "com.fennorio.com.android");
		user.put("cp", "");

		user.put("s", "0");

		user.put("nt", "");
		user.put("inv", inv);
		WifiManager wifi = (WifiManager) RegisterActivity.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String WifiMacStr = info.getMacAddress();

		// The d value first holds the Android ID but is replaced here. It becomes the Wi-Fi MAC
		// address passed through Utils.delStringByChar with the character ':', or an empty string
		// when no address is reported.
		if (WifiMacStr == null){
			user.put("d", "");
		}else{
			user.put("d", Utils.delStringByChar(WifiMacStr, new char[] { ':'}));

		}

		register(user);
	}

	/**
	 * Posts the prepared map as form parameters; getParams returns the caller's map unchanged.
	 */
	private void register(final Map<String, String> user) {


		StringRequest req = new StringRequest(Request.Method.POST,"https://api.service.example/v1/user/rgst3",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject json = new JSONObject(response);
							System.out.println("注册返回信息"+json.toString());

							// A false result shows the server msg as a toast and stays on this
							// screen.
							if (!json.getBoolean("result")) {
								Toast.makeText(RegisterActivity.this,
										json.getString("msg"),
										Toast.LENGTH_LONG).show();
							} else {
								// The uid and both login flags are written with commit, which
								// writes synchronously, so they are stored before the next
								// activity starts.
								SharedPreferences pref = RegisterActivity.this.getSharedPreferences("com.fennorio.android", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = pref.edit();
								editor.putString("uid", json.getString("u"));
								editor.putBoolean("isAuthenticated",true);
								editor.putBoolean("logged", true);
								editor.commit();
								Authenticator.getInstance(RegisterActivity.this).setAuthenticated(true);

								// cls is compared with two fixed class names. A match forwards all
								// of this intent's extras to that activity; any other value,
								// including null, opens MainActivity with the server msg as
								// jifen_notice.
								String cls = getIntent().getStringExtra("cls");
								if (cls != null && cls.equals("com.fennorio.android.CouponExchangeActivity") ) {
									Intent intent = new Intent(RegisterActivity.this, CouponExchangeActivity.class);
									intent.putExtras(getIntent().getExtras());
									startActivity(intent);
									RegisterActivity.this.finish();
								} else {
									Log.d(this, cls);
									if (cls != null && cls.equals("com.fennorio.android.ui.ServicePurchaseActivity")) {
										Log.d(this, "cls--" + cls);
										Intent intent = new Intent(RegisterActivity.this, ServicePurchaseActivity.class);
										intent.putExtras(getIntent().getExtras());
										startActivity(intent);
										RegisterActivity.this.finish();
									} else {
										Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
										intent.putExtra("jifen_notice", json.getString("msg"));
										intent.putExtra("refer", "login");
										startActivity(intent);
										RegisterActivity.this.finish();
									}
								}

							}
						} catch (JSONException e) {
							// A reply that is not the expected JSON shows a server-busy toast.
							Toast.makeText(RegisterActivity.this, "服务器繁忙，请稍后再试。。。",Toast.LENGTH_LONG).show();
							Log.d(this, e.getMessage());
						}

					}

				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(this, error.toString());
				showToast(getString(R.string.connect_network_fail));
			}
		}) {
			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {
				return user;
			}
		};
		RequestHelper.getInstance(this).addToRequest(req);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// onStart runs each time the activity becomes visible. The earlier receiver is
		// unregistered before a new one replaces it; otherwise receivers would pile up.
		if (mSMSBroadcastReceiver != null) {
			this.unregisterReceiver(mSMSBroadcastReceiver);
		}
		mSMSBroadcastReceiver = new SMSBroadCastReceiver();//实例化短信广播接收器

		IntentFilter intentFilter = new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED");
		// Highest priority, so this receiver is offered the ordered SMS broadcast before
		// lower-priority receivers.
		intentFilter.setPriority(Integer.MAX_VALUE);//设置最高优先级  
		this.registerReceiver(mSMSBroadcastReceiver, intentFilter);//注册广播  
		System.out.println("广播注册成功");  

		mSMSBroadcastReceiver.setOnReceivedMessageListener(new SMSBroadCastReceiver.MessageListener() {
			@Override
			public void onReceived(String message) {

				Toast.makeText(RegisterActivity.this, "短信来了", Toast.LENGTH_SHORT).show();
				// Utils.patternCode extracts the code from the message text, and the result
				// overwrites the code field.
				et_regist_inputcode.setText(Utils.patternCode(message));
				Toast.makeText(RegisterActivity.this, "验证码已经填好", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver created by the latest onStart.
		this.unregisterReceiver(mSMSBroadcastReceiver);//取消注册广播  
	}


	/**
	 * 检查用户信息是否正确
	 */

	public boolean CheckUserInfo(){
		// Checks the fields in order and toasts only the first failure, returning true only when
		// all pass. The phone must be non-empty and accepted by ParameterChecker, and the code
		// must be exactly six digits ("12345" or "12a456" fail). Nickname and password must be
		// non-empty; the invitation code is not checked.
		boolean isok = false;
		String u = et_regist_phone.getText().toString();//用户名
		String v = et_regist_inputcode.getText().toString();//验证码
		String n = et_regist_nickname.getText().toString();//用户昵称
		String p = et_regist_pwd.getText().toString();//用户密码
		if (u.equals("")) {
			Toast.makeText(RegisterActivity.this, "手机号码不能为空!",
					Toast.LENGTH_SHORT).show();

		}else if (!ParameterChecker.isPhoneNumber(u)) {
			Toast.makeText(RegisterActivity.this, "请输入正确格式的手机号码",
					Toast.LENGTH_SHORT).show();
		}else if (v.equals("")) {
			Toast.makeText(RegisterActivity.this, "验证码不能为空",
					Toast.LENGTH_SHORT).show();
		}else if(!Utils.MatchString(v, "^[0-9]{6}$")){
			Toast.makeText(RegisterActivity.this, "验证码为6位数字，请正确输入",
					Toast.LENGTH_SHORT).show();
		}else if (n.equals("")){
			Toast.makeText(RegisterActivity.this, "昵称不能为空",
					Toast.LENGTH_SHORT).show();
		}else if (p.equals("")){
			Toast.makeText(RegisterActivity.this, "密码不能为空",
					Toast.LENGTH_SHORT).show();
		}
		else {
			isok = true;
		}
		return isok;
	}


	@Override
	public void onClick(View v) {
		// The phone is read up front but used only by the get-code branch.
		String phone = ((EditText) findViewById(R.id.et_regist_phone)).getText().toString();
		switch (v.getId()) {
		case R.id.tv_regist_getcode:
			if (!ParameterChecker.isPhoneNumber(phone)) {
				Toast.makeText(RegisterActivity.this, "请输入正确格式的手机号码",
						Toast.LENGTH_SHORT).show();
			} else {
				// Clears any earlier stop flag and disables the view until the response re-enables
				// it.
				stopTimer = 0;
				tv_regist_getcode.setClickable(false);
				requestCaptcha(v);
			}
			break;
		case R.id.btn_register:
			// Fields are validated only when a network connection is present, and submit runs only
			// if all of them pass.
			if (!checkNetWork()){
				Toast.makeText(RegisterActivity.this, "网络未连接，请检查网络连接",
						Toast.LENGTH_SHORT).show();
			}else{
				if (CheckUserInfo()){
					submit();
				}
			}
			break;
		case R.id.tv_register_agreement:
			reviewAgreement();
			break;
		case R.id.ib_common_bback:
			onBackPressed();
			break;
		}
	}

	@Override
	public void findViewWithId() {
		mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
		mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
		btn_register = (Button) findViewById(R.id.btn_register);
		tv_regist_getcode = (TextView) findViewById(R.id.tv_regist_getcode);
		tv_register_agreement = (TextView) findViewById(R.id.tv_register_agreement);
		et_regist_phone = (EditText) findViewById(R.id.et_regist_phone);
		et_regist_inputcode = (EditText) findViewById(R.id.et_regist_inputcode);
		et_regist_nickname = (EditText) findViewById(R.id.et_regist_nickname);
		et_regist_pwd = (EditText) findViewById(R.id.et_regist_pwd);
		et_regist_recomocode = (EditText) findViewById(R.id.et_regist_recomocode);
	}

	@Override
	public void setControlsListener() {
		mBtnBack.setOnClickListener(this);
		btn_register.setOnClickListener(this);
		tv_register_agreement.setOnClickListener(this);
		tv_regist_getcode.setOnClickListener(this);
	}

	@Override
	public void initView() {
		// findViewWithId must run before setControlsListener, which attaches this activity as
		// click listener to the views it finds.
		findViewWithId();
		setControlsListener();
		mTvTitle.setText("新用户注册");
		showNetWorkState();
	}



}
