package com.fennorio.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: network state, the app's string preferences, the launcher
 * shortcut, JSON beans, screen sizes, the SMS verification code and the avatar picture files.
 */
public class Utils {

    /** The preference file the whole app uses. */
    private static final String PREF_NAME = "com.fennorio.android";

    /** A verification code is six digits standing on their own in the SMS body. */
    private static final Pattern SMS_CODE = Pattern.compile("(?<![0-9])[0-9]{6}(?![0-9])");

    /** compressImage lowers the JPEG quality until the picture is at most this many KB. */
    private static final int MAX_IMAGE_KB = 100;

    /**
     * True when there is a connected network of any kind.
     */
    public static boolean isNetWorkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Opens the Wi-Fi settings so the user can connect, as HomeFragment does when offline.
     */
    public static void switchToNerWork(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    public static String getSpString(Context context, String key, String defValue) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, defValue);
    }

    public static void saveSpString(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(key, value).commit();
    }

    /**
     * Asks the launcher (legacy INSTALL_SHORTCUT broadcast) for a home-screen shortcut that starts
     * the given activity, with the given icon and name.
     */
    public static void createShortCut(Activity activity, int iconResId, int nameResId) {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setClass(activity, activity.getClass());

        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(nameResId));
        // Only one shortcut, even when this runs again.
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(activity, iconResId));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        activity.sendBroadcast(shortcut);
    }

    /**
     * Removes every occurrence of the given characters, e.g. ("a4:5b:c0", {':'}) gives "a45bc0".
     */
    public static String delStringByChar(String str, char[] chars) {
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            boolean drop = false;
            for (char d : chars) {
                if (c == d) {
                    drop = true;
                    break;
                }
            }
            if (!drop) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Parses a JSON text into a bean whose field names are the JSON keys.
     */
    public static <T> T jsonTobean(String json, Class<T> cls) {
        return new Gson().fromJson(json, cls);
    }

    public static int Dp2Px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * True when the whole value matches the regular expression.
     */
    public static boolean MatchString(String value, String regex) {
        if (value == null) {
            return false;
        }
        return Pattern.compile(regex).matcher(value).matches();
    }

    /**
     * The six-digit verification code in an SMS body, or "" when there is none.
     */
    public static String patternCode(String body) {
        if (body == null) {
            return "";
        }
        Matcher m = SMS_CODE.matcher(body);
        return m.find() ? m.group() : "";
    }

    /**
     * Re-encodes the picture as JPEG, lowering the quality until it is at most 100 KB.
     */
    public static Bitmap compressImage(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while (baos.toByteArray().length / 1024 > MAX_IMAGE_KB && quality > 10) {
            baos.reset();
            quality -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        return BitmapFactory.decodeStream(bais, null, null);
    }

    /**
     * The folder dirName inside the app's cache, created if needed. With preferExternal the cache
     * on external storage is used when it is mounted, otherwise the internal cache.
     */
    public static File getCacheDirectory(Context context, boolean preferExternal, String dirName) {
        File cacheDir = null;
        if (preferExternal
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = context.getExternalCacheDir();
        }
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        File dir = new File(cacheDir, dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * A file name for a new camera picture, from the current time, e.g. "IMG_20240101_093000.jpg".
     */
    public static String getPhotoFileName() {
        SimpleDateFormat format = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.CHINA);
        return format.format(new Date()) + ".jpg";
    }

    /**
     * Loads the image at url into the view through the app's Volley image loader, showing
     * defaultResId while it loads and if it fails.
     */
    public static void setImageBitmap(Context context, ImageView view, String url, int defaultResId) {
        if (TextUtils.isEmpty(url)) {
            view.setImageResource(defaultResId);
            return;
        }
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(view, defaultResId,
                defaultResId);
        RequestHelper.getInstance(context).getImageLoader().get(url, listener);
    }
}
