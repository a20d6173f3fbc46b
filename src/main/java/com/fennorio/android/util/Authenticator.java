/*
 * Keeps the app's login state in the shared "com.fennorio.android" preferences file and opens
 * LoginActivity when it is missing. One process-wide instance holds the first Context it gets.
 * isAuthenticated joins a stored boolean flag with the "uid" string read through PrefReader, so a
 * user counts as logged in only after setAuthenticated(true) and a non-empty uid are both stored.
 * put and get use the same file, so put("uid", ...) feeds getUid.
 */
package com.fennorio.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fennorio.android.ui.LoginActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Authenticator {

	public static final String IS_AUTHENTICATED = "isAuthenticated";
	private static Authenticator mInstance = null;
	private Context mContext;
	
	private Authenticator(Context context) {
		mContext = context;
	}

	/**
	 * Later calls return the existing instance and ignore their context argument.
	 */
	public static synchronized Authenticator getInstance(Context context) {
		if (null == mInstance) {
			mInstance = new Authenticator(context);
		}
		return mInstance; 
	} 
	
	public void setAuthenticated(boolean newState) {
		SharedPreferences prefs = mContext.getSharedPreferences("com.fennorio.android", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit(); 
		editor.putBoolean(IS_AUTHENTICATED, newState);
		// commit writes synchronously before returning; its boolean result is not checked.
		editor.commit();
	}
	
	public boolean isAuthenticated() {
		SharedPreferences prefs = mContext.getSharedPreferences("com.fennorio.android", Context.MODE_PRIVATE);
		// For example, a stored flag of true with uid "" still yields false.
		return (prefs.getBoolean(IS_AUTHENTICATED, false) && getUid()!=null && getUid().length() > 0);
	}
	
	/**
	 * Only starts LoginActivity; it neither waits for the login nor sets the flag itself.
	 */
	public void requestAuthenticated() {
		if (!isAuthenticated()) {
			Intent intent = new Intent(mContext, LoginActivity.class);
			mContext.startActivity(intent); 
			
		}
	}

	
	public static String encrypt(String source) {
		// MD5 hex digest; returns the input unchanged if MD5 is unavailable
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(source.getBytes());
			byte[] dt = md.digest();
			StringBuffer sb = new StringBuffer();  
			for(int i=0; i<dt.length; i++) {  
				// Masking turns a negative byte such as -1 into 255, so "ff" is appended rather
				// than a sign-extended value.
				sb.append(Integer.toHexString(dt[i]&0xff));  
			}
			source = new String(sb);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace(); 
		}  
		return source; 
	}
	
	public String getUid() {
		return PrefReader.getInstance(mContext).get("uid", "");
	}
	
	public String getCityId() {
		return PrefReader.getInstance(mContext).get("cid", "");
	}

	public void put(String key, String val) {
		SharedPreferences prefs = mContext.getSharedPreferences("com.fennorio.android", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, val);
		editor.commit();
	}
	
	public String get(String key, String defaultVal) {
		SharedPreferences prefs = mContext.getSharedPreferences("com.fennorio.android", Context.MODE_PRIVATE);
		return prefs.getString(key, defaultVal);
	}
	
	
}
