/*
 * Wraps a JSONObject and an integer data type as a Parcelable model. Typed getters return a
 * default or null instead of throwing, and protected put helpers let subclasses write fields. The
 * constructor adds "data.type" as a string when the JSON lacks it. getDataType reads that key back
 * from the JSON, not from the field. Parceling writes the int field and then the JSON text, and
 * CREATOR reads them back in the same order.
 */
package com.zenlerio.jio.jiocore.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zenlerio.jio.jiocore.support.FileLogger;

public class JioTransferObject implements Parcelable {

	private static final FileLogger logger = FileLogger.getInstance();
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static final Creator<JioTransferObject> CREATOR = new Creator<JioTransferObject>() {
		public JioTransferObject[] newArray(int size) {
			return new JioTransferObject[size];
		}

		public JioTransferObject createFromParcel(Parcel source) {
			return new JioTransferObject(source);
		}
	};

	protected int dataType;
	protected JSONObject json;

	/**
	 * A null json is accepted. The field then stays null, and getters that go through hasKey
	 * return null or their default.
	 */
	public JioTransferObject(JSONObject json, int dataType) {
		this.json = json;
		this.dataType = dataType;
		if (json != null)
			try {
				// An existing "data.type" is kept. With {"data.type":"3"} and dataType 14, the
				// field holds 14 while getDataType returns 3.
				if (!json.has("data.type")) {
					this.json.put("data.type", String.valueOf(this.dataType));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

	public int describeContents() {
		return 0;
	}

	protected void putString(String key, String value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			logger.error("JioTransferObject", "cannot add String " + value + " to JSON: " + e.toString());
			e.printStackTrace();
		}
	}

	protected void putInt(String key, int value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			logger.error("JioTransferObject", "cannot add int " + value + " to JSON: " + e.toString());
			e.printStackTrace();
		}
	}

	protected void putObject(String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			logger.error("JioTransferObject", "cannot add object " + value + " of class " + ((value == null) ? "NULL" : value.getClass()) + " to JSON: "
					+ e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reads the int, then the string, matching writeToParcel. If the text is not valid JSON, json
	 * stays null.
	 */
	protected JioTransferObject(Parcel source) {
		try {
			dataType = source.readInt();
			json = new JSONObject(source.readString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public int getDataType() {
		// The key holds a string. org.json's getInt converts numeric strings, and anything else
		// falls back to 0.
		return getInt("data.type", 0);
	}

	public JSONObject getJson() {
		return json;
	}

	public String getString(String key) {
		if (hasKey(json, key)) {
			try {
				return json.getString(key);
			} catch (JSONException e) {
				logger.debug("JioTransferObject", "cannot parse JSON for String: " + e.toString());
			}
		}
		return null;
	}

	private static boolean hasKey(JSONObject json, String key) {
		return (json != null) && json.has(key);
	}

	public int getInt(String key, int def) {
		if (hasKey(json, key)) {
			try {
				return json.getInt(key);
			} catch (JSONException e) {

			}
		}
		return def;
	}

	/**
	 * Goes through getString, so numbers arrive as text. The literal "null" gives def, and other
	 * non-numeric text throws NumberFormatException from Long.parseLong.
	 */
	public long getLong(String key, long def) {
		String longStr = getString(key);
		if (longStr != null) {
			if (longStr.equals("null"))
				return def;
			return Long.parseLong(longStr);
		}
		return def;
	}
	
	/**
	 * Expects a bracketed comma list and drops its first and last characters. "[1, 4, 7]" sets
	 * bits 1, 4 and 7, and "[]" gives an empty BitSet.
	 */
	public BitSet getBitSet(String key){
		String objectStr = getString(key);
		if (objectStr == null) {
			return null;
		}
		
		String[] bits = objectStr.substring(1, objectStr.length()-1).split(",");
		BitSet value = new BitSet();
		for (String bit : bits) {
			String str = bit.trim();
			if(str.length() > 0) {
				value.set(Integer.parseInt(str));
			}
		}
		return value;
	}
	
	/**
	 * org.json's getBoolean accepts true, false and the strings "true" and "false". A missing key,
	 * or a value of any other type except Integer, gives def. So "yes" gives def and 0 gives
	 * false.
	 */
	public boolean getBoolean(String key, boolean def) {
        try {
            return json.getBoolean(key);
        } catch (JSONException e) {
            // integer values are read as true when non-zero
            try {
                if (hasKey(json, key)) {
                    Object tmpObj = json.get(key);
                    if(tmpObj instanceof Integer)
                        return ((Integer)tmpObj != 0);
                }
            } catch (JSONException e2) {
                logger.debug("JioTransferObject", "cannot parse JSON for boolean  " + e.toString());
            }
        }
		return def;
	}

    /**
     * Returns null both when the key is absent and when its value is not an array.
     */
    public JSONArray getJsonArray(String key) {
        try {
            if(json.has(key)) {
                return json.getJSONArray(key);
            }
        } catch (JSONException e) {
            logger.debug("JioTransferObject", "cannot parse JSON for JSONArray  " + e.toString());
        }
        return null;
    }

	/**
	 * Parses with the instance's "yyyy-MM-dd HH:mm:ss" pattern. A missing or unparsable value
	 * gives null.
	 */
	public Date getDate(String key) {
		String dateStr = getString(key);
		if (dateStr != null) {
			try {
				return mDateFormat.parse(dateStr);
			} catch (ParseException pe) {
				logger.error("JioTransferObject", "cannot parse date from string \"" + dateStr + "\": " + pe.toString());
			}
		}
		return null;
	}

	public String toJsonString() {
		return json.toString();
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(dataType);
		dest.writeString(json.toString());
	}

    /**
     * Removes the key whatever its value type. A non-String value fails the cast inside the try,
     * so the key is gone but null is returned.
     */
    public String removeValue(String mediaFilePath) {
        String defValue = null;
        try {
            defValue = (String)json.remove(mediaFilePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defValue;
    }

}
