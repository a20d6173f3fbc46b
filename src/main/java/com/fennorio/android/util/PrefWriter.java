/*
 * Stages string writes to the "com.fennorio.android" preferences file; put only buffers a value,
 * and nothing reaches the file until commit is called.
 */
package com.fennorio.android.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefWriter {

	private static PrefWriter mInstance = null;
	private SharedPreferences pref;
	/**
	 * Made once and reused, so values staged by any caller are written together by the next
	 * commit.
	 */
	private SharedPreferences.Editor editor = null;
	private PrefWriter(Context context) {
		pref = context.getSharedPreferences("com.fennorio.android", Context.MODE_PRIVATE);
		editor = pref.edit();
	}
	
	public static synchronized PrefWriter getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new PrefWriter(context);
		}
		return mInstance;
	}
	
	public void commit() {
		editor.commit();
	}
	public void put(String key, String value) {
		editor.putString(key, value);
	}
	
}
