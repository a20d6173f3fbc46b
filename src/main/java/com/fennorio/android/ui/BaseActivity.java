/*
 * Common base for the app's screens. onCreate keeps a Context reference, and the title-bar view
 * fields are left for subclasses to fill in their own findViewWithId. Helpers read and write the
 * "com.fennorio.android" shared preferences (login flag, city id, last location), and the class
 * receives AMap location fixes and stores them there. It also offers toast, network check, a
 * single custom dialog, a progress dialog and an xUtils HTTP call. The hook methods
 * findViewWithId, setControlsListener, setControlsAdapter and initView do nothing here; subclasses
 * override and call them, as BalanceActivity.initView does.
 */
package com.fennorio.android.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.fennorio.android.R;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class BaseActivity extends ActionBarActivity implements AMapLocationListener {
    /**
     * Assigned in onCreate; showToast and selfDialog pass it as their Context, so they depend on
     * super.onCreate having run.
     */
    public Context instance;
    public ImageButton mBtnBack;
    public TextView mTvAction;
    public TextView mTvTitle;

    public Dialog mDialog;
    public View mView;

    public ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    protected void requestLocation() {
        LocationManagerProxy manager = LocationManagerProxy.getInstance(this);
        // Asks the AMap proxy for "lbs" fixes at most every 60 000 ms or after 15 m of movement,
        // delivered to onLocationChanged(AMapLocation) below.
        manager.requestLocationData("lbs", 60 * 1000, 15, this);
        manager.setGpsEnable(false);
    }

    /**
     * Only starts the login screen; this activity keeps running and is not finished.
     */
    public void requireLogin() {
        if (!isAuthenticated()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    public boolean isAuthenticated() {
        SharedPreferences pref = getSharedPreferences("com.fennorio.android", MODE_PRIVATE);
        // Gives false when the "logged" flag was never written.
        return pref.getBoolean("logged", false);
    }


    protected void setUpIndicator() {
        findViewById(R.id.up_indicator).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.this.onBackPressed();
            }
        });
    }

    protected String getCityId() {
        SharedPreferences pref = getSharedPreferences("com.fennorio.android", MODE_PRIVATE);
        // Gives an empty string when no city id has been stored.
        return pref.getString("cid", "");
    }

    protected String getIdentifier() {
        return Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Only a non-null fix with error code 0 is stored; any other result leaves the previously
        // saved lat/lng untouched.
        if (aMapLocation != null && aMapLocation.getAMapException().getErrorCode() == 0) {
            Double geoLat = aMapLocation.getLatitude();
            Double geoLng = aMapLocation.getLongitude();
            SharedPreferences pref = getSharedPreferences("com.fennorio.android", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // Coordinates are stored as strings by concatenation, e.g. latitude 31.2 becomes
            // "31.2", so readers must parse them back.
            editor.putString("lat", "" + geoLat);
            editor.putString("lng", "" + geoLng);
            Log.d(this, "from amap: " + geoLat + " " + geoLng);
            // commit writes synchronously, so both keys are saved together before the method
            // returns.
            editor.commit();
        }
    }

    /**
     * 查找控件
     */
    public void findViewWithId() {
    }

    /**
     * 设置控件点击事件
     */
    public void setControlsListener() {
    }

    /**
     * 设置控件显示
     */
    public void setControlsAdapter() {
    }

    /**
     * 初始化界面显示
     */
    public void initView() {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * 用于显示一个toast对话框
     */
    public void showToast(String msg) {
        Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 判断当前网络是否可用
     *
     * @return true 表示可用 false 表示不可用
     */
    public boolean checkNetWork() {
        return Utils.isNetWorkAvailable(BaseActivity.this);
    }

    /**
     * 用于检查当前网络状态 网络不可用时 给出用户提示
     */
    public void showNetWorkState() {
        if (!checkNetWork()) {
            showToast("当前网络没有设置，请检查网络设置！");
        }
    }

    public void selfDialog(int layoutRes) {
        // Inflated with no parent, so the layout's root layout params are not applied; mView now
        // points at the new layout that findDialogById searches.
        mView = LayoutInflater.from(this).inflate(layoutRes, null);
        // Any earlier dialog is dismissed before being replaced, so at most one custom dialog is
        // held at a time.
        if (mDialog != null) {
            dialogDisMiss();
        }
        mDialog = new Dialog(instance, R.style.style_user_seldia);
        mDialog.setContentView(mView);
    }

    public void dialogShow() {
        if (mDialog != null) {
            mDialog.show();
        }
    }

    public void dialogDisMiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * 用于查找自定义Dialog的控件
     */
    public View findDialogById(int id) {
        // Depends on selfDialog having been called first; before that mView is null.
        return mView.findViewById(id);
    }

    /**
     * 显示对话框
     */
    public void showProgress() {
        // When the network is unavailable no dialog is created and progressDialog keeps whatever
        // value it had.
        if (Utils.isNetWorkAvailable(this)) {
            progressDialog = new ProgressDialog(this);
            // 设置ProgressDialog 提示信息
            progressDialog.setMessage("请稍等...");
            progressDialog.setTitle("");
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }

    public void loadData(HttpRequest.HttpMethod httpMethod, String url, RequestParams params,RequestCallBack<String> callBack){
        HttpUtils httpUtils = new HttpUtils();
        // Each call builds a new HttpUtils whose HTTP cache expiry is 15 000 ms.
        httpUtils.configCurrentHttpCacheExpiry(15 * 1000);
        // Null params become an empty RequestParams before sending.
        if (params == null){
            params = new RequestParams();
        }
        httpUtils.send(httpMethod, url, params, callBack);
    }
}
