/*
 * Holds one image entry: its url, a type string and an extra JSON object, all set by the
 * constructor.
 */
package com.fennorio.android.entity;

import org.json.JSONObject;

public class FocusImage {
	public String url;
	public String type;
	
	public JSONObject extra;

	public FocusImage(String url, String type, JSONObject extra) {
		super();
		this.url = url;
		this.type = type;
		this.extra = extra;
	}
	
	
}
