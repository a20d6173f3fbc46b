/*
 * Shows and edits the signed-in user's profile: nickname, real name, gender, birthday, licence
 * expiry date and avatar. On create it binds the views, then fetches the profile by user id and
 * copies the fields into the shared `params` map and onto the views. Date rows open a picker that
 * writes the chosen date to both the map and the label. The avatar is picked from the gallery or
 * camera, cropped to a square, saved to a file path kept in shared preferences, and sent as "face"
 * with the other fields, which are read back from the views.
 */
package com.fennorio.android.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fennorio.android.R;
import com.fennorio.android.bean.BaseMsg;
import com.fennorio.android.ui.selfview.RoundImageView;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.Mylogger;
import com.fennorio.android.util.RequestHelper;
import com.fennorio.android.util.Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *个人资料界面
 */
public class UserInformationActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView tv_profile_birth;				//生日
	private TextView tv_profile_cartime;				//驾驶证到期日期
	private LinearLayout ll_profile_birth;			//生日
	private LinearLayout ll_profile_cartime;			//驾驶证到期日期
	private Button btn_profile_save;				//确定按钮
	private EditText et_profile_realname;			//真实姓名
	private EditText et_profile_nickname;			//昵称
	private LinearLayout ll_profile_realname;		//真实姓名
	private LinearLayout ll_profile_nickname;		//昵称
	private Spinner sp_profile_gender;				//性别
	private RoundImageView iv_userpro_portrait;		//用户头像图片
	/**
	 * Set before the camera starts and read again when its result arrives; it is kept across
	 * recreation through onSaveInstanceState and onCreate.
	 */
	private File mPhotoFile;						//拍照保存文件
	/**
	 * Shown by uploadProfile and dismissed on each of its success, rejection and failure paths.
	 */
	private ProgressDialog mProDialog;				//进度条对话框

	private RequestHelper requestHelper;			//请求帮助类
	/**
	 * Holds the fetched profile fields, and the dates picked by the user. The upload does not read
	 * it; it reads the views.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	/**
	 * The date listener checks only for 1; any other value, including the initial -1, writes the
	 * licence expiry date.
	 */
	private int dateType = -1;						//用来标记日期类型：1 生日，2 驾照到期


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userprofile);
		
		// Runs before the saved-state restore and before the fetch, so the views and the gender
		// adapter exist when fillProfile later sets the selection.
		initView();

		if(savedInstanceState != null){
			Log.d(this, "onbackpressed");
			// Restores the camera target file so a camera result arriving after recreation can
			// still be cropped.
			mPhotoFile = (File) savedInstanceState.getSerializable("photo");
		}
		
		requestHelper = RequestHelper.getInstance(this);

		retrieveProfile();
	}
	
	/**
	 * 显示日期选择框
	 * @param type 日期的类型，生日、驾照到期等
	 */
	private void showDatePicker(int type){
		// Recorded here because the shared listener cannot tell which row opened the dialog.
		dateType = type;
		Calendar calendar = Calendar.getInstance();
		// The picker always opens on today's date, not on the stored value.
		DatePickerDialog dialog = new DatePickerDialog(this, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}
	
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// monthOfYear is zero-based, so a March pick of year 1990, day 5 gives month 2 + 1 =
			// "03" and day "05", producing "1990-03-05".
			String month = "" + (monthOfYear+1);
			if(month.length()==1){
				month = "0" + month;
			}
			String day = "" + dayOfMonth;
			if(day.length()==1){
				day = "0" + day;
			}
			String date = year +"-"+ month +"-"+ day;
			if(dateType == 1){
				params.put("birthday", date);
				tv_profile_birth.setText(date);
			}else{
				params.put("ddate", date);
				tv_profile_cartime.setText(date);
			}
		}
	};
	
	/**
	 * 获取个人资料
	 */
	private void retrieveProfile(){
		String url = "https://api.carservice.example/v1/user/profile";
		// The user id from Authenticator is the only query parameter.
		url += "?id=" + Authenticator.getInstance(this).getUid(); 
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
				url, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// When result is false, nothing is filled and no message is shown.
							boolean result = response.getBoolean("result");
							if(result){
								// getString throws if a key is missing, so fields before that key
								// stay in the map but fillProfile is skipped and the error is only
								// logged.
								params.put("name", response.getString("name"));
								params.put("phone", response.getString("phone"));
								params.put("score", response.getString("score"));
								params.put("nickname", response.getString("nickname"));
								params.put("birthday", response.getString("birthday"));
								params.put("gender", response.getString("gender"));
								params.put("ddate", response.getString("ddate"));
								params.put("realname", response.getString("realname"));
								fillProfile();
							}
						} catch (JSONException e) {
							Log.d(this, e.getMessage());
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						showToast(getString(R.string.connect_network_fail));
					}
				});

		requestHelper.addToRequest(request);
	}
	
	/**
	 * 填充个人资料
	 */
	private void fillProfile(){
		String nn = params.get("nickname");
		if(nn == null || nn.length() <=0 ){
			nn = "";
		}
		et_profile_nickname.setText(nn);
		
		String bd = params.get("birthday");
		if(bd == null || bd.length() <=0 ){
			// "点击选择" is the placeholder that checkUsrrinfo treats as "no date chosen", so an empty
			// date keeps the form from being saved.
			bd = "点击选择";
		}
		tv_profile_birth.setText(bd);
		
		String dd = params.get("ddate");
		if(dd == null || dd.trim().length() <=0 ){
			dd = "点击选择";
		}
		tv_profile_cartime.setText(dd);
		
		String rn = params.get("realname");
		if(rn == null || rn.trim().length() <=0 ){
			rn = "";
		}
		et_profile_realname.setText(rn);

		int g = 0;
		try{
			// A null or non-numeric gender throws NumberFormatException and leaves g at 0, the
			// "请选择" entry. Values 1 and 2 select the second and third adapter entries.
			g = Integer.valueOf(params.get("gender"));
		}catch(NumberFormatException ce){
		}
		sp_profile_gender.setSelection(g);
	}
	
	
	/**
	 * 上传个人资料
	 */
	private void uploadProfile(){
		mProDialog = ProgressDialog.show(this, "",
				"信息正在上传，请稍后。。。");
		mProDialog.setCanceledOnTouchOutside(false);
		
		String uid = Authenticator.getInstance(this).getUid();
		String url = "https://api.carservice.example/v2/user/profile" + "?id=" + uid;
		HttpUtils util = new HttpUtils();
		// Cache expiry is given in milliseconds: 15 * 1000 = 15 seconds.
		util.configCurrentHttpCacheExpiry(15 * 1000);
		// This local shadows the params field; every body value below comes from the current view
		// contents.
		RequestParams params = new RequestParams();
		// Sends the spinner index, so 1 or 2 once validation has rejected 0.
		params.addBodyParameter("sex", ""+sp_profile_gender.getSelectedItemPosition());
		params.addBodyParameter("ddate", tv_profile_cartime.getText().toString());
		params.addBodyParameter("addr", "");
		params.addBodyParameter("real", et_profile_realname.getText().toString());
		params.addBodyParameter("bday", tv_profile_birth.getText().toString());
		params.addBodyParameter("nick", et_profile_nickname.getText().toString());
		// The path saved by setPicToView; with no stored path the File is built from "", isFile is
		// false, and no image part is sent.
		File face = new File(Utils.getSpString(this,"USER_HEADER_PICPATH",""));
		if (face.isFile()) {
			params.addBodyParameter("face", face);
		}
		util.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				Mylogger.i("UserInformationActivity", result);
				BaseMsg bean = Utils.jsonTobean(result,BaseMsg.class);
				if (bean.isResult()) {
					if (mProDialog != null && mProDialog.isShowing()) {
						mProDialog.dismiss();
					}
					// The saved nickname and returned header URL are stored in shared preferences
					// only when the server reports success.
					Utils.saveSpString(UserInformationActivity.this, "USER_NAME", et_profile_nickname.getText().toString());
					Utils.saveSpString(UserInformationActivity.this, "USER_HEADER_URL", bean.getUrl());
					AlertDialog.Builder builder =new AlertDialog.Builder(UserInformationActivity.this);
					builder.setMessage(bean.getMsg());
					builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Confirming the dialog leaves the screen.
							onBackPressed();
						}
					}).show().setCanceledOnTouchOutside(false);
				} else {
					if (mProDialog != null && mProDialog.isShowing()) {
						mProDialog.dismiss();
					}
					showToast("亲，网络不畅通，请稍后再试。。");
				}
			}
			@Override
			public void onFailure(HttpException e, String s) {
				if (mProDialog != null && mProDialog.isShowing()) {
					mProDialog.dismiss();
				}
				showToast("亲，网络不畅通，请稍后再试。。");
				Mylogger.d("UserInformationActivity", s);
			}
		});
	}

	/**
	 * 检验用户资料
	 */
	public boolean checkUsrrinfo() {
		// Checks run in order and only the first failing field is reported. The nickname is read
		// but not required.
		boolean onCheck = false;
		String nickname = et_profile_nickname.getText().toString().trim();
		String realname = et_profile_realname.getText().toString().trim();
		int sex = sp_profile_gender.getSelectedItemPosition();
		String cartime= tv_profile_cartime.getText().toString().trim();
		String birthday= tv_profile_birth.getText().toString().trim();
		if (sex==0) {
			showToast("请选择性别");
		} else if (cartime.equals("点击选择")){
			showToast("请填写驾驶证到期日期");
		} else if (birthday.equals("点击选择")){
			showToast("请填写您的生日");
		}else if (realname.equals("")||realname==null) {
			showToast("请填写您的真实姓名");
		} else {
			onCheck = true;
		}
		return onCheck;
	}


	/**
	 * 选择用户头像
	 */
	public void ChooseUserHead() {
		// selfDialog inflates the chooser layout into the base class's mView and mDialog, which
		// are used below. The three buttons route back through onClick.
		selfDialog(R.layout.dialog_photo_choose);
		mView.findViewById(R.id.btn_pcdialog_map).setOnClickListener(this);
		mView.findViewById(R.id.btn_pcdialog_camer).setOnClickListener(this);
		mView.findViewById(R.id.btn_pcdialog_cacle).setOnClickListener(this);
		Window window = mDialog.getWindow(); 
		window.setWindowAnimations(R.style.style_dialog_action); 
		WindowManager.LayoutParams wl = window.getAttributes(); 
		wl.x = 0; 
		// The vertical offset is set to the full display height, with full width and wrap-content
		// height.
		wl.y = getWindowManager().getDefaultDisplay().getHeight(); 
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT; 
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT; 
		mDialog.onWindowAttributesChanged(wl); 
		mDialog.setCanceledOnTouchOutside(true);
		dialogShow();
	}

	/**
	 * 拍照
	 */
	public void TakeCarmer() {
		// 判断是否插入外部存储
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String pickName = Utils.getPhotoFileName();
			// Cache directory text and generated file name are joined with no separator added
			// here.
			mPhotoFile = new File(Utils.getCacheDirectory(instance, true,
					"pic") + pickName);
			if (mPhotoFile.exists()) {
				// A fresh empty file is created so the camera app has a target URI to write the
				// full image to.
				mPhotoFile.delete();
			}
			try {
				mPhotoFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(mPhotoFile));
			// Request code 2 is handled in onActivityResult, which passes this file on to the crop
			// step.
			startActivityForResult(intent, 2);// 采用ForResult打开

		} else {
			showToast("SD卡不存在");
		}
	}

	/**
	 * 选择图片裁剪
	 */
	private void doPhoto(Uri uri) {
		// Crop action; its result comes back under request code 3.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// A 1:1 crop box scaled to 80 x 80 px.
		intent.putExtra("aspectX", 1);// 裁剪框比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 80);// 输出图片大小
		intent.putExtra("outputY", 80);
		// Returns the bitmap in the result extras under "data", which setPicToView reads.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

	private void setPicToView(Intent picdata) {
		String PicPath = "";
		// The first save fixes the path in preferences. Later crops overwrite the same file, which
		// initView and uploadProfile both read.
		if(TextUtils.isEmpty(Utils.getSpString(this, "USER_HEADER_PICPATH", ""))){
			PicPath = Utils.getCacheDirectory(instance, true, "pic").getPath()+"head.png";
			Utils.saveSpString(this, "USER_HEADER_PICPATH", PicPath);
		}else{
			PicPath = Utils.getSpString(this, "USER_HEADER_PICPATH", "");
		}
		Bundle bundle = picdata.getExtras();
		if (bundle != null) {
			Bitmap photo = bundle.getParcelable("data");

			File f = new File(PicPath);
			if (f.exists()) {
				f.delete();
			}
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(f);
				// The compressed bitmap is both shown and written. The file is JPEG-encoded even
				// though its name ends in .png.
				photo = Utils.compressImage(photo);
				iv_userpro_portrait.setImageBitmap(photo);
				photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("photo", mPhotoFile);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, camera or crop changes nothing and leaves the chooser dialog open.
		if (resultCode != RESULT_OK) {
			return;
		} else {
			// Closes the avatar chooser before handling any successful result.
			dialogDisMiss();
			switch (requestCode) {
			// Code 0 is the gallery pick, 2 the camera capture, and 3 the cropped image; both 0
			// and 2 feed into the crop step.
			case 0:
				doPhoto(data.getData());// 读取相册缩放图片
				break;
			case 2:
				doPhoto(Uri.fromFile(mPhotoFile));// 读取拍照缩放图片
				break;
			case 3:
				if (data != null) {
					setPicToView(data);

				}
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_userpro_portrait:
			ChooseUserHead();
			break;
		case R.id.ll_profile_cartime:
			this.showDatePicker(2);
			break;
		case R.id.ll_profile_birth:
			this.showDatePicker(1);
			break;
		case R.id.ll_profile_nickname:
			et_profile_nickname.requestFocus();
			break;
		case R.id.ll_profile_realname:
			et_profile_realname.requestFocus();
			break;
		case R.id.btn_profile_save:
			// The network check comes first; the form is validated only when a network is
			// available, and uploaded only when validation passes.
			if (!this.checkNetWork()) {
				this.showToast("当前网络没有设置，请检查网络设置！");
				break;
			}
			if(checkUsrrinfo()){
				this.uploadProfile();
			}
			break;
		case R.id.btn_pcdialog_map:// 从相册获取
			// Gallery pick; its result arrives under request code 0.
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
			startActivityForResult(intent, 0);

			break;
		case R.id.btn_pcdialog_camer:// 从相机获取
			TakeCarmer();
			break;
		case R.id.btn_pcdialog_cacle:
			dialogDisMiss();
			break;
		// The back button is bound in setControlsListener.
		case R.id.ib_common_bback:
			onBackPressed();
			break;
		}
	}

	@Override
	public void findViewWithId() {
		mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
		mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
		mTvAction = (TextView) findViewById(R.id.tv_common_baction);
		btn_profile_save = (Button) findViewById(R.id.btn_profile_save);
		et_profile_realname = (EditText) findViewById(R.id.et_profile_realname);
		et_profile_nickname = (EditText) findViewById(R.id.et_profile_nickname);
		tv_profile_birth = (TextView) findViewById(R.id.tv_profile_birth);
		ll_profile_birth = (LinearLayout) findViewById(R.id.ll_profile_birth);
		tv_profile_cartime = (TextView) findViewById(R.id.tv_profile_cartime);
		ll_profile_cartime = (LinearLayout) findViewById(R.id.ll_profile_cartime);
		sp_profile_gender = (Spinner) findViewById(R.id.sp_profile_gender);
		ll_profile_nickname = (LinearLayout) findViewById(R.id.ll_profile_nickname);
		ll_profile_realname = (LinearLayout) findViewById(R.id.ll_profile_realname);
		iv_userpro_portrait = (RoundImageView) findViewById(R.id.iv_userpro_portrait);
	}

	@Override
	public void setControlsListener() {
		mBtnBack.setOnClickListener(this);
		btn_profile_save.setOnClickListener(this);
		ll_profile_birth.setOnClickListener(this);
		ll_profile_cartime.setOnClickListener(this);
		ll_profile_nickname.setOnClickListener(this);
		ll_profile_realname.setOnClickListener(this);
		iv_userpro_portrait.setOnClickListener(this);
		// Selection changes are only logged. The chosen index is read directly from the spinner
		// when validating and uploading.
		sp_profile_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				String item = (String) parent.getAdapter().getItem(position);
				Mylogger.d("UserInforMation", item);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	@Override
	public void setControlsAdapter() {
		// Index 0 is a placeholder; the positions line up with the gender codes that fillProfile
		// reads and uploadProfile sends.
		sp_profile_gender.setAdapter(new ArrayAdapter<String>(this, R.layout.gender_item, new String[] {
				"请选择","男", "女"
				}));
	}

	@Override
	public void initView() {
		// Views must be found before listeners and the adapter are attached.
		findViewWithId();
		setControlsListener();
		setControlsAdapter();
		mTvTitle.setText("个人资料");// 标题文字
		mTvAction.setVisibility(View.GONE);
		// Only warns; the profile fetch still runs afterwards in onCreate.
		if (!checkNetWork()) {
			this.showToast("当前网络没有设置，请检查网络设置！");
		}
		String headPath = Utils.getSpString(this, "USER_HEADER_PICPATH", "");
		if(!TextUtils.isEmpty(headPath)){
			// Shows the last locally saved avatar before any network data arrives.
			iv_userpro_portrait.setImageBitmap(BitmapFactory.decodeFile(headPath));
		}
	}
}
