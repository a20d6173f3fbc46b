/*
 * Picks one server page and a screen title from the intent extras, then loads that page inside
 * this screen's WebView.
 */
package com.fennorio.android.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fennorio.android.R;

/**
 * Shows one server page. Extra "type" (int): 1 goods detail, 2 registration agreement, 3 special
 * offer. Extra "id" is a String (FeatureService, FSDetail) or an int 0 (Register).
 */
public class WebViewActivity extends BaseActivity {

    private static final String PAGES = "http://api.service.example/v1/page/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setUpIndicator();

        // A missing type reads as 0. Like any value other than 1 or 2, it falls through to the
        // special-offer branch.
        int type = getIntent().getIntExtra("type", 0);
        // Going through get and String.valueOf accepts the id whether it was put as a String or an
        // int, so an int 0 becomes "0".
        String id = String.valueOf(getIntent().getExtras().get("id"));

        String url;
        String title;
        // Example: type 1 with id "57" gives PAGES + "goods?id=57", while type 2 builds its URL
        // without the id.
        if (type == 1) {
            url = PAGES + "goods?id=" + id;
            title = "商品详情";
        } else if (type == 2) {
            url = PAGES + "agreement";
            title = "用户协议";
        } else {
            url = PAGES + "special?id=" + id;
            title = "特惠详情";
        }
        ((TextView) findViewById(R.id.title)).setText(title);

        WebView webView = (WebView) findViewById(R.id.web);
        // With a plain WebViewClient set, links the page follows open inside this WebView rather
        // than being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
