/*
 * Lets the user edit one shipping address and post it to the server. initView fills the form from
 * the intent extras aid, name, postCode, address and phone, and wires the back and submit buttons.
 * submit sends the current field values, the user's uid and the saved aid as POST form parameters.
 * A true result brings up a success dialog whose OK opens the address manager and closes this
 * screen, along with any address screen held in GlobalContent. A false or missing result, or a
 * network error, brings up a dialog that only dismisses.
 */
package com.fennorio.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fennorio.android.R;
import com.fennorio.android.global.GlobalContent;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.RequestHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑收货地址
 */
public class EditShipLocationActivity extends BaseActivity implements
		View.OnClickListener {

	private Button btn_edshipaddre_submit;// 提交
	private EditText et_edshipaddre_receiver, et_edshipaddre_addre,
			et_edshipaddre_phone, et_edshipaddre_postcode;// 收货人、收货地址、电话、邮编
	/**
	 * Id of the address being edited, taken from the aid extra and sent back unchanged as the aid
	 * parameter.
	 */
	private String aid = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_ship_location);

		initView();
	}

	private void submit() {
		StringRequest req = new StringRequest(Request.Method.POST,
				"https://api.service.example/v1/user/putaddress", new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				Log.d(EditShipLocationActivity.this, s);
				try {
					JSONObject jsonObject = new JSONObject(s);
					// Success needs a result key holding true; a missing key or false leads to the
					// failure dialog, and a body that is not JSON is only logged.
					if (jsonObject.has("result")
							&& jsonObject.getBoolean("result")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								EditShipLocationActivity.this);
						builder.setMessage(R.string.address_modify_success);
						builder.setCancelable(true);
						builder.setPositiveButton(R.string.dialog_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										// Opens a new address manager, finishes this screen, then
										// finishes the one stored in GlobalContent.MSHIPADDRESS if
										// there is one, leaving the new instance in its place.
										Intent intent = new Intent();
										intent.setClass(
												EditShipLocationActivity.this,
												ManageShipAddActivity.class);
										EditShipLocationActivity.this
												.startActivity(intent);
										EditShipLocationActivity.this.finish();
										if (GlobalContent.MSHIPADDRESS != null)
											GlobalContent.MSHIPADDRESS.finish();
										dialogInterface.dismiss();
									}
								});
						builder.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								EditShipLocationActivity.this);
						builder.setMessage(R.string.address_modify_fail);
						builder.setCancelable(true);
						builder.setPositiveButton(R.string.dialog_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										dialogInterface.dismiss();
									}
								});
						builder.show();

					}
				} catch (JSONException e) {
					Log.d(EditShipLocationActivity.this, e.getMessage());
				}
			}
		},

		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.d(this, volleyError.toString());
				AlertDialog.Builder builder = new AlertDialog.Builder(
						EditShipLocationActivity.this);
				builder.setMessage(R.string.connect_network_fail);
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialogInterface,
									int i) {
								dialogInterface.dismiss();
							}
						});
				builder.show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				String uid = Authenticator.getInstance(
						EditShipLocationActivity.this).getUid();
				map.put("uid", uid);
				map.put("name", et_edshipaddre_receiver
						.getText().toString());
				map.put("address", et_edshipaddre_addre
						.getText().toString());
				map.put("post_code", et_edshipaddre_postcode
						.getText().toString());
				map.put("phone", et_edshipaddre_phone
						.getText().toString());
				map.put("aid", aid);
				return map;
			}
		};
		RequestHelper.getInstance(this)
				.addToRequest(req);
	}

	@Override
	public void onClick(View view) {
		// Both buttons share this listener and are told apart by view id.
		switch (view.getId()) {
		case R.id.btn_edshipaddre_submit:
			submit();
			break;
		case R.id.ib_common_bback:
			onBackPressed();
			break;
		}
	}

	/**
	 * Finds the title bar views from BaseActivity and this screen's form fields; it must run
	 * before setControlsListener, which uses mBtnBack and the submit button.
	 */
	@Override
	public void findViewWithId() {
		mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
		mTvAction = (TextView) findViewById(R.id.tv_common_baction);
		mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);

		et_edshipaddre_receiver = (EditText) findViewById(R.id.et_edshipaddre_receiver);// 收货人
		et_edshipaddre_addre = (EditText) findViewById(R.id.et_edshipaddre_addre);// 收货地址
		et_edshipaddre_phone = (EditText) findViewById(R.id.et_edshipaddre_phone);// 手机号码
		et_edshipaddre_postcode = (EditText) findViewById(R.id.et_edshipaddre_postcode); // 邮政编码
		btn_edshipaddre_submit = (Button) findViewById(R.id.btn_edshipaddre_submit);
	}

	@Override
	public void setControlsListener() {
		mBtnBack.setOnClickListener(this);// 返回
		btn_edshipaddre_submit.setOnClickListener(this);// 提交
	}

	@Override
	public void initView() {
		// Order matters: the views must be found before listeners are attached and before the
		// extras are written into the fields.
		findViewWithId();
		setControlsListener();
		mTvTitle.setText("编辑收货地址");
		mTvAction.setVisibility(View.GONE);

		aid = getIntent().getStringExtra("aid");
		et_edshipaddre_receiver.setText(getIntent().getStringExtra("name"));
		et_edshipaddre_postcode
				.setText(getIntent().getStringExtra("postCode"));
		et_edshipaddre_addre.setText(getIntent().getStringExtra("address"));
		et_edshipaddre_phone.setText(getIntent().getStringExtra("phone"));

		showNetWorkState();// 网络连接提示
	}

}
