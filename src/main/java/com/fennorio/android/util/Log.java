package com.fennorio.android.util;

public class Log {

	public static void d(Object caller, String msg) {
		String TAG = caller.getClass().getCanonicalName();
		d(TAG, msg);
	}
	
	// Logging is disabled; messages are discarded.
	public static void d(String TAG, String msg) {
	}
}
