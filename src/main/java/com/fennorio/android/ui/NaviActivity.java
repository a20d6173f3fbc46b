/*
 * Plans a driving route between two points from the launching intent and, once planning succeeds,
 * starts GPS navigation, showing each prompt text in a label. The navigator and speech controller
 * are shared instances from getInstance. onCreate registers listeners and requests the route,
 * onCalculateRouteSuccess starts navigation, and onDestroy stops navigation and speech. A missing
 * coordinate extra defaults to 0.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.NaviLatLng;
import com.fennorio.android.R;
import com.fennorio.android.amap.TTSController;

import java.util.ArrayList;
import java.util.List;

/**
 * Drive navigation from MapActivity's start point ("startLat", "startLng") to its target
 * ("targetLat", "targetLng"), spoken by TTSController. MapActivity owns the navigator and the
 * speaker and destroys them; this screen only stops navigating when it ends.
 */
public class NaviActivity extends BaseActivity implements AMapNaviListener {

    private AMapNavi aMapNavi;
    private TextView naviText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navi);
        setUpIndicator();
        naviText = (TextView) findViewById(R.id.navi_text);

        Intent intent = getIntent();
        // The route call takes lists of points, so the start and the target are each wrapped in a
        // one-element list.
        List<NaviLatLng> from = new ArrayList<NaviLatLng>();
        from.add(new NaviLatLng(intent.getDoubleExtra("startLat", 0), intent.getDoubleExtra("startLng", 0)));
        List<NaviLatLng> to = new ArrayList<NaviLatLng>();
        to.add(new NaviLatLng(intent.getDoubleExtra("targetLat", 0), intent.getDoubleExtra("targetLng", 0)));

        TTSController ttsManager = TTSController.getInstance(this);
        // The speech controller is initialised before it is registered with the navigator, so it
        // is ready when prompts begin.
        ttsManager.init();
        aMapNavi = AMapNavi.getInstance(this);
        aMapNavi.setAMapNaviListener(ttsManager);
        aMapNavi.setAMapNaviListener(this);

        naviText.setText("正在规划路线...");
        // A false return means the request was not accepted, so the label shows failure; otherwise
        // the flow continues asynchronously in onCalculateRouteSuccess.
        if (!aMapNavi.calculateDriveRoute(from, to, null, AMapNavi.DrivingDefault)) {
            naviText.setText("路线规划失败");
        }
    }

    @Override
    public void onCalculateRouteSuccess() {
        // Navigation starts only here, once a route exists to follow.
        aMapNavi.startNavi(AMapNavi.GPSNaviMode);
    }

    @Override
    public void onGetNavigationText(int type, String text) {
        naviText.setText(text);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops navigation, detaches this activity from the shared navigator so later events stop
        // reaching this screen's label, and silences speech.
        aMapNavi.stopNavi();
        aMapNavi.removeAMapNaviListener(this);
        TTSController.getInstance(this).stopSpeaking();
    }
}
