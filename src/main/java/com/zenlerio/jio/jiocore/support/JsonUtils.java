/*
 * Null-tolerant readers for org.json values. Each returns null or the caller's default when the
 * container is null, the key or index is missing, or the JSON library throws a JSONException. On
 * an exception it logs the error together with the input under the tag Utils.
 */
package com.zenlerio.jio.jiocore.support;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d, HH:mm:ss.SSS", Locale.ENGLISH);

	public static JSONObject getObjectFromArray(JSONArray array, int index) {
		// An index equal to or past the length returns null without touching the array; for
		// example, length 3 with index 3 gives null.
		if (array == null || array.length() <= index) {
			return null;
		}

		JSONObject object = null;
		try {
			object = array.getJSONObject(index);
		} catch (JSONException e) {
			Log.e("Utils", "getObjectFromJSONArray: " + e.toString());
			Log.e("Utils", "getObjectFromJSONArray: array " + array);
			Log.e("Utils", "getObjectFromJSONArray: index " + index);
		}

		return object;
	}

	public static String getStringFromJson(JSONObject json, String key) {
		if (json == null || !json.has(key)) {
			return null;
		}

		String value = null;
		try {
			value = json.getString(key);
		} catch (JSONException e) {
			Log.e("Utils", "getStringFromJSON: " + e.toString());
			Log.e("Utils", "getStringFromJSON: json " + json);
			Log.e("Utils", "getStringFromJSON: key " + key);
		}

		return value;
	}
	
	/**
	 * Example: getLongFromJson(json, "size", -1) returns -1 when "size" is absent or when getLong
	 * throws because the value cannot be read as a number.
	 */
	public static long getLongFromJson(JSONObject json, String key, long defaultvalue) {
		if (json == null || !json.has(key)) {
			return defaultvalue;
		}

		long value = defaultvalue;
		try {
			value = json.getLong(key);
		} catch (JSONException e) {
			Log.e("Utils", "getLongFromJSON: " + e.toString());
			Log.e("Utils", "getLongFromJSON: json " + json);
			Log.e("Utils", "getLongFromJSON: key " + key);
		}

		return value;
	}

}
