/*
 * Shows the score rules page in a WebView, with a cancelable progress dialog that closes once the
 * page finishes loading.
 */
package com.fennorio.android.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennorio.android.R;

/**
 * 积分规则页面
 */

public class ScoreRuleActivity extends BaseActivity{
    private WebView webView;
    ProgressDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_score_rule);
        setUpIndicator();

        webView = (WebView) findViewById(R.id.detail);

        loadRuleDetail();
    }

    private void loadRuleDetail() {
        String url = "http://www.partnerapp.example/news/detailformobile?id=55c0543febc9814f0f8b4567";

        if (webView != null) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // dialog is assigned below before loadUrl starts, so it is set by the time
                    // this callback runs.
                    dialog.dismiss();
                }
            });
        }

        dialog = ProgressDialog.show(this, null, "页面加载中，请稍后..");
        dialog.setCancelable(true);

        webView.loadUrl(url);
    }
}
