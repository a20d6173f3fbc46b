/*
 * Checks a version endpoint and, when the server's version is above the installed versionName,
 * shows a dialog whose confirm button opens the download address with an ACTION_VIEW intent.
 * checkApkVersion queues a Volley GET through RequestHelper. Its reply listener reads the
 * installed version with getVersionName, compares the two with compareVersion, and then either
 * calls showUpdateDialog or, when asked, shows a toast. The Context given to the constructor is
 * used for every step: reading package info, the toast, the dialog and starting the view intent.
 * Failures of the request or of the JSON are only logged.
 */
package com.fennorio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.RequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the newest app version and offers to download it when it is newer than
 * the installed one.
 */
public class UpdateManager {

    private static final String VERSION_URL = "http://api.app-server.example/v1/app/version";

    private Context mContext;

    /**
     * Kept for the whole check. showUpdateDialog only checks isFinishing when this context is an
     * Activity.
     */
    public UpdateManager(Context context) {
        this.mContext = context;
    }

    /**
     * The installed versionName, or "" if it cannot be read.
     */
    public String getVersionName(Context context) {
        // Flags 0 ask for the basic package info, which includes versionName. A null name is
        // mapped to "" just like a missing package, so compareVersion always gets a string.
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Reads {"result":true,"data":{"version":..,"url":..,"msg":..}}. When data.version is above
     * the installed version a dialog shows msg and OK opens url; otherwise nothing shows, except
     * the toast "已是最新版本" when showNoUpdate is set.
     */
    public void checkApkVersion(final boolean showNoUpdate) {
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, VERSION_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A reply with result false ends the check silently, so showNoUpdate
                            // gives no toast in that case. A missing result key throws and is only
                            // logged.
                            if (!response.getBoolean("result")) {
                                return;
                            }
                            JSONObject data = response.getJSONObject("data");
                            String version = data.getString("version");
                            // Example: server "1.10" against installed "1.9" compares 1=1, then
                            // 10>9, so the dialog shows. "2.0" against "2" gives 0 and falls to
                            // the toast branch. An installed name of "" counts as 0, so any server
                            // version with a nonzero part wins.
                            if (compareVersion(version, getVersionName(mContext)) > 0) {
                                // msg is optional and becomes "" when absent. url is read with
                                // getString, so a reply without it throws before any dialog
                                // appears and is only logged.
                                showUpdateDialog(data.optString("msg"), data.getString("url"));
                            } else if (showNoUpdate) {
                                Toast.makeText(mContext, "已是最新版本", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Log.d(UpdateManager.this, e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(UpdateManager.this, error.toString());
                    }
                });
        RequestHelper.getInstance(mContext).addToRequest(req);
    }

    /**
     * Both buttons dismiss the dialog. Only the positive one parses url and starts an ACTION_VIEW
     * intent with mContext, leaving the download to whichever app handles that address.
     */
    private void showUpdateDialog(String msg, final String url) {
        // The reply may come after the screen has gone.
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(mContext)
                .setTitle("发现新版本")
                .setMessage(msg)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mContext.startActivity(intent);
                    }
                })
                .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Compares dotted version numbers part by part: "1.10" > "1.9", "2.0" == "2". A part's
     * non-digits are ignored.
     */
    private static int compareVersion(String a, String b) {
        // split takes a regex, so the dot is escaped; an unescaped "." would match every
        // character.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // The shorter version is padded with zero parts, which is why "2" equals "2.0.0".
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            long va = i < pa.length ? part(pa[i]) : 0;
            long vb = i < pb.length ? part(pb[i]) : 0;
            if (va != vb) {
                // The first differing part decides and later parts are not looked at, so "2.0"
                // beats "1.99.99".
                return va > vb ? 1 : -1;
            }
        }
        return 0;
    }

    private static long part(String s) {
        // Non-digits are dropped rather than rejected: "3b" reads as 3, "rc1" as 1, and a part
        // with no digits such as "beta" as 0.
        String digits = s.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return 0;
        }
        try {
            // A digit run too large for a long throws NumberFormatException and counts as 0.
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
