package com.fennorio.android.util;

/**
 * Logs to logcat under the caller's tag. A null message is logged as "null".
 */
public class Mylogger {

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }
}
