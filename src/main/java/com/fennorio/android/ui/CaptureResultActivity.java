/*
 * Shows a scan result by loading the "checkcode" intent extra as a URL in a WebView with
 * JavaScript and DOM storage enabled. The inherited progress dialog is shown before the load, and
 * the chrome client dismisses it once progress reaches 100. Links clicked in the page open in the
 * same WebView.
 */
package com.fennorio.android.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fennorio.android.R;

/**
 * 显示详情Activity
 */
public class CaptureResultActivity extends BaseActivity {
	private WebView wv;
	/**
	 * These fields hide the BaseActivity fields of the same names, so code in BaseActivity sees
	 * its own fields, not the ones assigned in init.
	 */
	public ImageButton mBtnBack;
	public TextView mTvTitle;
	private String mCheckResult;
	private WebSettings webSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_captureresult);
		init();
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
		mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
		wv = (WebView) findViewById(R.id.wv);

		mBtnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				CaptureResultActivity.this.onBackPressed();
			}
		});
		mTvTitle.setText("扫描结果");
		// When offline this only shows a toast; the page load below still goes ahead.
		showNetWorkState();

		mCheckResult = this.getIntent().getStringExtra("checkcode");

		initWebSeting();
		wv.setWebViewClient(new BusWebViewClient());
		wv.setWebChromeClient(new BusWebViewChrome());
		// When offline showProgress creates nothing, so progressDialog may be null, which the
		// chrome client checks for.
		showProgress();
		wv.loadUrl(mCheckResult);
	}

	/**
	 * WebSeting设置
	 */
	private void initWebSeting() {
		webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);
		// Pages loaded here cannot read local files.
		webSettings.setAllowFileAccess(false);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadsImagesAutomatically(true);
	}

	/**
	 * 内部类
	 * 显示ChromeClient
	 */
	private class BusWebViewChrome extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The dialog is dismissed only at 100 percent; until then it closes only if the user
			// touches outside it.
			if (newProgress == 100 && progressDialog != null
					&& progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			super.onProgressChanged(view, newProgress);
		}
	}

	private class BusWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps navigation inside this WebView instead
			// of handing it to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return super.shouldOverrideKeyEvent(view, event);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}
	}
}
