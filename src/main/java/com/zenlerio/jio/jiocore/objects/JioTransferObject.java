/*
 * Wraps a JSONObject together with an integer data type so it can be passed between Android
 * components as a Parcel or as a Serializable. Subclasses fill it through putInt and putString and
 * read it back through typed getters. Most of those getters go through getString and fall back to
 * null or a caller default when a key is missing. Numbers, dates and bit sets are kept as text in
 * the JSON and parsed again on every read. The parcel form is the data type followed by the JSON
 * text, and the Parcel constructor must read them back in that order.
 */
package com.zenlerio.jio.jiocore.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenlerio.jio.jiocore.support.FileLogger;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JioTransferObject implements Parcelable, Serializable {
    public static final Parcelable.Creator<JioTransferObject> CREATOR;
    private static final FileLogger logger;
    /**
     * Each instance has its own formatter, and getDate only accepts text that matches this exact
     * pattern.
     */
    private SimpleDateFormat dateFormat;
    protected int dataType;
    protected JSONObject json;

    static {
        logger = FileLogger.getInstance();
        CREATOR = new TransferObjectCreator();
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. If the JSON text cannot be
     * parsed, json is left null.
     */
    protected JioTransferObject(Parcel parcel) {
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            this.dataType = parcel.readInt();
            this.json = new JSONObject(parcel.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The given JSONObject is stored and changed in place. A "data.type" string is added only when
     * the key is absent, so an existing key keeps its value even if it differs from dataType.
     */
    public JioTransferObject(JSONObject json, int dataType) {
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.json = json;
        this.dataType = dataType;
        try {
            if (!this.json.has("data.type")) {
                String str = String.valueOf(this.dataType);
                this.json.put("data.type", str);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected void putInt(String key, int value) {
        try {
            this.json.put(key, value);
        } catch (JSONException e) {
            logger.info("JioTransferObject", "cannot add int " + value + " to JSON: " + e.toString());
            e.printStackTrace();
        }
    }

    protected void putString(String key, String value) {
        try {
            this.json.put(key, value);
        } catch (JSONException e) {
            logger.info("JioTransferObject", "cannot add String " + value + " to JSON: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns the caller's default when the key is missing or its value cannot be read as a
     * boolean; the failure is only logged.
     */
    public boolean getBoolean(String key, boolean currFalse) {
        try {
            currFalse = this.json.getBoolean(key);
        } catch (JSONException e) {
            logger.debug("JioTransferObject", "cannot parse JSON for boolean  " + e.toString());
        }
        return currFalse;
    }

    /**
     * Returns null for a missing key. Expects the text written by BitSet.toString: "{1, 3, 5}"
     * yields bits 1, 3 and 5, while "{}" splits into one empty piece that is skipped, giving an
     * empty set.
     */
    public BitSet getBitSet(String key) {
        String currString = getString(key);
        if (currString == null)
            return null;
        // drops the first and last characters, then reads the comma-separated bit indexes
        String[] currArray = currString.substring(1, currString.length() - 1).split(",");
        BitSet bitSet = new BitSet();
        for (String currString2 : currArray) {
            currString2 = currString2.trim();
            if (currString2.length() > 0) {
                bitSet.set(Integer.parseInt(currString2));
            }
        }
        return bitSet;
    }

    /**
     * Reads the "data.type" entry from the JSON rather than the dataType field, defaulting to 0
     * when the key is absent.
     */
    public int getDataType() {
        return getInt("data.type", 0);
    }

    /**
     * Null when the key is missing or its text does not match dateFormat; a parse failure is only
     * logged.
     */
    public Date getDate(String key) {
        Date date = null;
        String currString = getString(key);
        if (currString != null) {
            try {
                date = this.dateFormat.parse(currString);
            } catch (ParseException e) {
                logger.info("JioTransferObject", "cannot parse date from string \"" + currString + "\": " + e.toString());
            }
        }
        return date;
    }

    /**
     * The value is fetched as text through getString and then parsed, so both "42" and 42 give 42.
     * The default is used only when the key is absent.
     */
    public int getInt(String key, int currDefault) {
        String currString = getString(key);
        if (currString != null)
            currDefault = Integer.parseInt(currString);
        return currDefault;
    }

    public JSONObject getJson() {
        return this.json;
    }

    public String getJsonString() {
        return this.json.toString();
    }

    /**
     * Null when the key is missing or its value is not an array.
     */
    public JSONArray getJsonArray(String param) {
        JSONArray currObject = null;
        try {
            currObject = this.json.getJSONArray(param);
        } catch (JSONException e) {
            logger.debug("JioTransferObject", "cannot parse JSON for JSONArray  " + e.toString());
            return currObject;
        }
        return currObject;
    }

    public long getLong(String key, long currDefault) {
        String currString = getString(key);
        if (currString != null)
            currDefault = Long.parseLong(currString);
        return currDefault;
    }

    /**
     * The has() check returns null for absent keys without going through the exception path.
     */
    public String getString(String param) {
        String currObject = null;
        if(this.json.has(param)) {
            try {
                currObject = this.json.getString(param);
            } catch (JSONException e) {
                logger.debug("JioTransferObject", "cannot parse JSON for String: " + e.toString());
                return currObject;
            }
        }
        return currObject;
    }

    /**
     * Must stay in step with the Parcel constructor, which reads the int first and then the JSON
     * string.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.dataType);
        parcel.writeString(this.json.toString());
    }

}
