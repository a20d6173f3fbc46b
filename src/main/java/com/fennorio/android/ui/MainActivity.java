/*
 * Hosts the app's three-tab main screen, swapping Home, Tool and My fragments into one container
 * and tracking the current tab in mTabIndex. On creation it checks for an app update at most once
 * per process, shows an optional notice from the intent, picks the first tab from the refer extra,
 * seeds default city preferences when none are stored and posts device details to the server. The
 * My tab requires sign-in and otherwise hands off to LoginActivity. The back key returns to Home
 * from the other tabs and, on Home, asks before finishing every activity in
 * GlobalContent.ACTIVIES.
 */
package com.fennorio.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennorio.android.R;
import com.fennorio.android.UpdateManager;
import com.fennorio.android.global.GlobalContent;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends BaseActivity {

    // 主界面的底部选择按钮
    private ImageView mHomeTabIcon, mToolTabIcon, mMyTabIcon;
    private TextView mHomeTabText, mToolTabText, mMyTabText;

    // 记录第几个Tab是选中的
    private int mTabIndex = -1;

    /**
     * Static, so it persists across instances in the same process: the update check runs on the
     * first onCreate that finds the network available, counter becomes 2, and later instances skip
     * it. If the network is down, counter stays 1 and the next onCreate tries again.
     */
    private static int counter = 1;

    public static final String TAG = "Mani";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_home_page);

        // Sets the analytics session continuation to 60000 ms; onPause and onResume below report
        // when the screen leaves and returns.
        MobclickAgent.setSessionContinueMillis(1000*60);
        SharedPreferences preferences = this.getSharedPreferences("com.fennorio.android", Context.MODE_PRIVATE);
        if (counter == 1 && Utils.isNetWorkAvailable(this)) {
            UpdateManager updateManager = new UpdateManager(this);
            updateManager.checkApkVersion(false);
            counter++;
        }

        // Adds HomeFragment only on a fresh start; after recreation the fragment manager restores
        // the container's fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new HomeFragment())
                    .commit();
        }

        // 进入主页就进行requestLocation
        requestLocation();

        // 系统消息提示 - 积分通知
        if (getIntent().hasExtra("jifen_notice")) {
            // Shows the jifen_notice text in a dismissible dialog only when the launching intent
            // carries that extra.
            String hint = getIntent().getStringExtra("jifen_notice");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(hint);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.dialog_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            builder.show();
        }

        mHomeTabIcon = (ImageView) findViewById(R.id.home_tab_icon);
        mHomeTabText = (TextView) findViewById(R.id.home_tab_text);
        mToolTabIcon = (ImageView) findViewById(R.id.tool_tab_icon);
        mToolTabText = (TextView) findViewById(R.id.tool_tab_text);
        mMyTabIcon = (ImageView) findViewById(R.id.my_tab_icon);
        mMyTabText = (TextView) findViewById(R.id.my_tab_text);
        // 根据是否是刚登录完成跳转来的来显示几个主要的按钮Tab
        Intent intent = getIntent();
        // refer=login is set by LoginWithCaptchaActivity after a successful sign-in; any other or
        // missing value opens Home. Because mTabIndex starts at -1, whichever select method runs
        // here always replaces the container.
        if (intent != null) {
            // 登录完成，跳到用户中心
            String refer = intent.getStringExtra("refer");
            if (refer != null && refer.equals("login")) {
                selectMyTab(null);
            } else {
                // 正常跳转，到首页
                selectHomeTab(null);
            }
        } else {
            selectHomeTab(null);
        }
        // 默认武汉
        if ("".equals(preferences.getString("city", ""))) {
            // Writes city, cid and cn together only when the stored city is missing or empty, so a
            // city already stored is never overwritten.
            SharedPreferences.Editor e = preferences.edit();
            e.putString("city", "武汉");
            e.putString("cid", "4eb2cf1d03640bdb09167520");
            e.putString("cn", "wuhan");
            e.commit();
        }

        //当用户点击进来时候会上报设备信息带手机的各种信息
        uploadDevices();
    }

    /**
     * Puts all three tabs back to their unselected icon and text color, so each select method only
     * has to highlight its own tab.
     */
    private void resetTab() {
        mHomeTabIcon.setImageResource(R.mipmap.shouye_default);
        mMyTabIcon.setImageResource(R.mipmap.wo_default);
        mToolTabIcon.setImageResource(R.mipmap.gongju_default);

        int color = getResources().getColor(R.color.overflow_bottom);
        mHomeTabText.setTextColor(color);
        mToolTabText.setTextColor(color);
        mMyTabText.setTextColor(color);
    }

    // 选中个人中心的Tab
    public void selectMyTab(View view) {
        // Tab index 2. An unauthenticated user is sent to LoginActivity with refer=main and this
        // activity finishes without switching tabs; when already on tab 2 nothing happens. Any
        // exception is printed and swallowed.
        try {
            Authenticator au = Authenticator.getInstance(this);
            if (!au.isAuthenticated()) {
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);

                intent.putExtra("refer", "main");

                startActivity(intent);
                finish();
            } else if (mTabIndex != 2) {
                resetTab();
                mMyTabText.setTextColor(getResources().getColor(R.color.actionbar_background));
                mMyTabIcon.setImageResource(R.mipmap.wo_selected);

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new MineFragment())
                        .commit();

                mTabIndex = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
   }

    // 选中工具的Tab
    public void selectToolTab(View view) {
        try {
            // Tab index 1; nothing happens when it is already selected, so repeated taps do not
            // rebuild ToolFragment.
            if(mTabIndex != 1) {
                resetTab();
                mToolTabText.setTextColor(getResources().getColor(R.color.actionbar_background));
                mToolTabIcon.setImageResource(R.mipmap.gongju_selected);

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new ToolFragment())
                        .commit();

                mTabIndex = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 选中首页的Tab
    public void selectHomeTab(View view) {
        try {
            // Tab index 0; each switch from another tab builds a new HomeFragment rather than
            // reusing one.
            if(mTabIndex != 0) {
                resetTab();
                mHomeTabIcon.setImageResource(R.mipmap.shouye_selected);
                mHomeTabText.setTextColor(getResources().getColor(R.color.actionbar_background));

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new HomeFragment())
                        .commit();

                mTabIndex = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // A cancelable confirmation: OK finishes every activity in GlobalContent.ACTIVIES, such as
        // the captcha login screen, which adds itself there, and then exits this one; Cancel only
        // dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage(R.string.exit_hint);

        builder.setPositiveButton(R.string.dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // 同时关闭功能页
                        if(GlobalContent.ACTIVIES.size()!=0){
                            for(int i=0;i<GlobalContent.ACTIVIES.size();i++){
                                GlobalContent.ACTIVIES.get(i).finish();
                            }
                        }
                        dialog.dismiss();
                        exit();
                    }
                });

        builder.setNegativeButton(R.string.dialog_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        builder.show();
    }

    /**
     * Hands back handling to the parent activity when this one is embedded, otherwise to the
     * superclass's onBackPressed. Calling this class's own onBackPressed here would only reopen
     * the confirmation dialog.
     */
    private void exit() {
        if (getParent() != null) {
            getParent().onBackPressed();
        } else {
            super.onBackPressed();
        }
    }


     /*
    上报设备信息
     */
    public void uploadDevices() {
        // Sends one POST carrying the OS release in m, t and ovs, the app version name, env 1 and
        // an empty cen.
        String version = Build.VERSION.RELEASE;
        HttpUtils httpUtils = new HttpUtils();
        // Sets the cache expiry for this HttpUtils instance to 15 s (15*1000 ms).
        httpUtils.configCurrentHttpCacheExpiry(15*1000);
        RequestParams p = new RequestParams();

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String mac = wm.getConnectionInfo().getMacAddress(); //获取MAC地址

        // A null MAC is sent as an empty "d"; otherwise Utils.delStringByChar is given ':' to
        // remove from it before it is sent.
        if (null == mac) {
            p.addBodyParameter("d", "");
        } else {
            mac = Utils.delStringByChar(mac, new char[]{':'});
            p.addBodyParameter("d", mac);
        }
        p.addBodyParameter("m", "android" + version);
        p.addBodyParameter("t", "android" + version);
        p.addBodyParameter("os", "android");
        p.addBodyParameter("ovs", "android" + version);
        p.addBodyParameter("a", "com.mydiandian.fennorio");
        UpdateManager updateManager = new UpdateManager(getApplicationContext());
        String app_version = updateManager.getVersionName(getApplicationContext());
        p.addBodyParameter("avs", app_version);
        String uid = Authenticator.getInstance(this).getUid();
        // uid is added only when Authenticator returns a non-empty one, so a signed-out device is
        // reported without it.
        if (!uid.equals("")) {
            p.addBodyParameter("uid", uid);
        }
        // 网络环境
        p.addBodyParameter("env", "1");

        // 辅助验证号码，留空
        String alcennumber = "";
        p.addBodyParameter("cen", alcennumber);

        // The reply is only logged on success and printed on failure; nothing on the screen
        // depends on it.
        httpUtils.send(
                HttpRequest.HttpMethod.POST,
                "http://api.app-server.example/v1/user/device",
                p,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> stringResponseInfo) {
                        String res = stringResponseInfo.result;
                        Log.i("Mani", "提交设备信息" + res);
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        System.out.println(s);
                    }
                }
        );
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the onResume call below so analytics sees each time the screen leaves and
        // returns.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean back_event;
        // Back on Home (index 0) opens the exit dialog, and back on Tool or My switches to Home
        // instead. Both return true so the system does not also handle the key; other keys go to
        // the superclass.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            if (mTabIndex == 0) {
                onBackPressed();
            } else {
                selectHomeTab(null);
            }
            back_event = true;
        } else {
            back_event = super.onKeyDown(keyCode, event);
        }
        return back_event;
    }
}
