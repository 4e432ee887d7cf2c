/*
 * Static helpers that read typed values out of an org.json JSONObject without throwing, plus a
 * phone-number normaliser. Each getter first calls hasKey and falls back to null, or to a
 * caller-supplied default, when the object is null, the key is absent or the value cannot be
 * converted.
 */
package com.zenlerio.jio.jiocore.support;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactLabels {

	public static String formatNumber(String phoneNumber) {
		if (phoneNumber == null) {
			return null;
		}
		// Trims, then strips every hyphen and whitespace character, so " 98-765 4321 " becomes
		// "9876543210"; other characters such as a leading plus sign or parentheses are kept.
		phoneNumber = phoneNumber.trim();
		return phoneNumber.replaceAll("[-\\s]", "");
	}
	
	public static String getString(final JSONObject json,final String key) {
		// Val is null if key doesn't exist, or if key's value is infact null.
		String val = null;
		if (hasKey(json,key)) {
			try {
				val = json.getString(key);
				// The literal text "null" is reported the same way as a missing key, so callers
				// see one null case.
				if (val != null && val.equals("null")) {
					val = null;
				}
			} catch (JSONException e) {
				// Do nothing
			}
		}
		return val;
	}

	private static boolean hasKey(final JSONObject json, final String key) {
		return (json != null && json.has(key));
	}

	public static int getInt(JSONObject json, String key, int def) {
		int val = def;
		if (hasKey(json,key)) {
			try {
				// If getInt throws, the JSONException is swallowed and def is returned unchanged.
				val = json.getInt(key);
			} catch (JSONException e) {
				// Do nothing
			}
		}
		return val;
	}
	
	public static boolean getBoolean(JSONObject json, String key, boolean def) {
		boolean val = def;
		   if (hasKey(json,key)) {
	            try {
	                val = json.getBoolean(key);
	            } catch (Exception e) {
	                // Do nothing
	            }
	        }    
		return val;
	}

	/**
	 * Swallows a put failure and returns the same object so calls can be chained; jsonObject
	 * itself must be non-null.
	 */
	public static JSONObject putJson(JSONObject jsonObject, String key, Object value) {
		try {
			jsonObject.put(key,value);
		} catch (JSONException e) {
			// Do nothing
		}
		return jsonObject;
	}

	public static JSONObject getJsonObject(JSONObject json,String key) {
	JSONObject val = null;
		if (hasKey(json,key)) {
			try {
				val = json.getJSONObject(key);
				if (val != null && val.equals("null")) {
					val = null;
				}
			} catch (JSONException e) {
				// Do nothing
			}
		}
		return val;
	}

}
