/*
 * Reads string values from the "com.fennorio.android" preferences file through one process-wide
 * instance, built from the first Context passed to getInstance.
 */
package com.fennorio.android.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefReader {

	private static PrefReader mInstance = null;
	private SharedPreferences pref;
	
	private PrefReader(Context context) {
		pref = context.getSharedPreferences("com.fennorio.android", Context.MODE_PRIVATE);
	}
	
	public static synchronized PrefReader getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new PrefReader(context);
		}
		return mInstance;
	}
	
	public String get(String key, String defaultValue) {
		return pref.getString(key, defaultValue);
	}
	
}
