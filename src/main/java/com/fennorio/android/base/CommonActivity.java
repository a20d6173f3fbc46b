/*
 * Base Activity that hides the window title bar, keeps a Context reference in mInstance and drives
 * a subclass's view setup in a fixed order. initView calls findViewWithId, then
 * setControlListener, then setControlAdapter, so listeners and adapters can use views already
 * looked up. loadData sends one HTTP request through a new HttpUtils each call, with a 15-second
 * cache expiry.
 */
package com.fennorio.android.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * 这是一个通用的Activty类,可以达到直接运行的效果,最后的效果是 你的Activty实现这个类 <br/>
 * 如果该类不能很好的满足你的需要,请你修改该类,该类是一个通用类,请优先修改.
 * 
 */
public abstract class CommonActivity extends Activity {
	public ImageButton ib_common_back;
	public TextView tv_common_title;
	public Context mInstance;
	public Intent mPreIntent;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android accepts a window feature only before content is added, so subclasses must call
		// super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mInstance = this;
	}

	/** 为控件设置适配器,默认不做任何操作 void */
	public void setControlAdapter() {

	}

	/** 为控件添加监听器 void */
	public abstract void setControlListener();

	/** 通过id查找到相应的控件 void */
	public abstract void findViewWithId();

	public void initView() {
		findViewWithId();
		setControlListener();
		setControlAdapter();
	}


	public void loadData(HttpRequest.HttpMethod httpMethod, String actionUrl,
			RequestParams params, RequestCallBack<String> callBack) {
		HttpUtils httpUtils;
		httpUtils = new HttpUtils();
		// 1000 * 15 = 15000 ms, so a cached response expires after 15 seconds.
		httpUtils.configCurrentHttpCacheExpiry(1000 * 15);
		// A null params argument becomes an empty RequestParams.
		httpUtils.send(httpMethod, actionUrl,
				(params == null) ? new RequestParams() : params, callBack);
	}
	
	public void getPreIntent(){
		// mPreIntent stays null until this is called.
		mPreIntent = getIntent();
	}
	
	public void showToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

}
