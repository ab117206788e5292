package com.ksyun.family.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	
	public static String optString(JSONObject jsonObject, String name) throws JSONException {
		return jsonObject.has(name) ? jsonObject.getString(name) : null;
	}
	
	public static long optLong(JSONObject jsonObject, String name) throws JSONException {
		return jsonObject.has(name) ? jsonObject.getLong(name) : 0l;
	}
	
	public static int optInt(JSONObject jsonObject, String name) throws JSONException {
		return jsonObject.has(name) ? jsonObject.getInt(name) : 0;
	}
	
	public static JSONObject optJSONObject(JSONObject jsonObject, String name) throws JSONException {
		return jsonObject.has(name) ? jsonObject.getJSONObject(name) : null;
	}
	
	public static JSONArray optJSONArray(JSONObject jsonObject, String name) throws JSONException {
		return jsonObject.has(name) ? jsonObject.getJSONArray(name) : null;
	}
}
