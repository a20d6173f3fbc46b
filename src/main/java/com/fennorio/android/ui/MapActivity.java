/*
 * Draws a driving route on a map from the user's last stored position to a target given by the
 * "lat"/"lng" intent extras, and opens a navigation screen when the user taps a label. onCreate
 * sets the title and back button, registers the TTS controller as the navigation listener, and
 * then runs initView. initView reads the start point from shared preferences, starts an
 * asynchronous drive-route search, and the result arrives in onDriveRouteSearched. The lifecycle
 * overrides forward to the MapView, and onDestroy also tears down navigation and TTS.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.overlay.DrivingRouteOverlay;
import com.amap.api.navi.AMapNavi;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.fennorio.android.R;
import com.fennorio.android.amap.TTSController;
import com.fennorio.android.util.Log;

public class MapActivity extends BaseActivity implements RouteSearch.OnRouteSearchListener{

	private MapView mMapView;
	private AMap mAMap;
	TextView limit_wrapper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
		mTvTitle.setText("商家地址");
		findViewById(R.id.tv_common_baction).setVisibility(View.GONE);
		findViewById(R.id.ib_common_bback).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		// The same singleton is stopped and destroyed in onDestroy.
		TTSController ttsManager =TTSController.getInstance(MapActivity.this);// 单例模式
		ttsManager.init();
		AMapNavi.getInstance(MapActivity.this).setAMapNaviListener(ttsManager);


		initView(savedInstanceState);
	}

	private void initView(Bundle savedInstanceState) {
		final Intent intent = getIntent();
		// A missing extra defaults to 0.
		final double targetLat=intent.getDoubleExtra("lat", 0);
		final double targetLng=intent.getDoubleExtra("lng", 0);
		Log.d(this,"lat: "+targetLat+", lng: "+targetLng);
		
		limit_wrapper=(TextView)findViewById(R.id.limit_wrapper);
		mMapView = (MapView) findViewById(R.id.map);
		// The MapView needs the saved state forwarded before getMap is called, and the lifecycle
		// overrides below forward the matching calls.
		mMapView.onCreate(savedInstanceState);
		mAMap = mMapView.getMap();
		
		RouteSearch routeSearch=new RouteSearch(this);
		routeSearch.setRouteSearchListener(this);
		SharedPreferences pref=getSharedPreferences("com.fennorio.android",android.content.Context.MODE_PRIVATE);
		String latstr=pref.getString("lat", "");
		String lngstr=pref.getString("lng", "");

		// Without a stored start point this shows a toast and returns, so no route search runs and
		// the label gets no click listener.
		if (TextUtils.isEmpty(latstr)||TextUtils.isEmpty(lngstr)){
			Toast.makeText(this, "对不起，不能定位到您当前得位置", Toast.LENGTH_LONG).show();
			return;
		}
		// The stored strings must be numeric; parseDouble throws NumberFormatException otherwise.
		final double startLat=Double.parseDouble(latstr);
		final double startLng=Double.parseDouble(lngstr);
		
		RouteSearch.FromAndTo fromAndTo=new RouteSearch.FromAndTo(new LatLonPoint(startLat, startLng), new LatLonPoint(targetLat, targetLng));
		Log.d(this, "startLatLng: "+startLat+", "+startLng);
		Log.d(this, "targetLatLng: "+targetLat+","+targetLng);
		// Mode 0, with null pass-by points, avoid areas and avoid road.
		RouteSearch.DriveRouteQuery query=new RouteSearch.DriveRouteQuery(fromAndTo,0,null,null,null);
		routeSearch.calculateDriveRouteAsyn(query);
		
		limit_wrapper.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent1 = new Intent();
				intent1.putExtra("targetLat", targetLat);
				intent1.putExtra("targetLng", targetLng);
				intent1.putExtra("startLat", startLat);
				intent1.putExtra("startLng", startLng);
				intent1.setClass(MapActivity.this, NaviActivity.class);
				// REORDER_TO_FRONT brings an existing NaviActivity instance forward instead of
				// starting a second one.
				intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent1);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		// Releases the navigation singleton after the map, then silences and destroys the TTS
		// controller that was registered in onCreate.
		AMapNavi.getInstance(this).destroy();
		TTSController.getInstance(MapActivity.this).stopSpeaking();
		TTSController.getInstance(MapActivity.this).destroy();
	}

	@Override
	public void onBusRouteSearched(BusRouteResult busRouteResult, int errorCode) {
		
	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int error) {
		Log.d(this, "error code: "+error);
		// Only the first path is drawn. removeFromMap clears this overlay's own markers before
		// adding them, and zoomToSpan fits the camera to the route. A null result or an empty path
		// list shows the same toast as a missing start point.
		if (result!=null&&result.getPaths().size()!=0){
			DrivingRouteOverlay routeOverlay=new DrivingRouteOverlay(this, mAMap, result.getPaths().get(0), result.getStartPos(), result.getTargetPos());
			routeOverlay.removeFromMap();
			routeOverlay.addToMap();
			routeOverlay.zoomToSpan();
		}else{
			Toast.makeText(this, "对不起，不能定位到您当前得位置", Toast.LENGTH_LONG).show();
			return;
		}
	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int errorCode) {
		
	}

}
