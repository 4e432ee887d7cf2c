/*
 * Reads one contact record held as key-value data. Single fields come back as strings, and
 * repeated fields such as phones, emails or addresses come back as JSONArray. Counters and flags
 * stored as text are parsed to int, with 0 when absent. getPhones reformats every number through
 * ContactLabels, getImsAndProfiles joins two arrays into a new one, and getAvatar decodes a Base64
 * image on every call.
 */
package com.zenlerio.jio.jiocore.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zenlerio.jio.jiocore.support.ContactLabels;
import com.zenlerio.jio.jiocore.support.FileLogger;

public class ContactObject extends JioTransferObject {
	/**
	 * Shared logger for entries that mergeArrays cannot read.
	 */
	private static final FileLogger logger = FileLogger.getInstance();

	public ContactObject(JSONObject json) {
		super(json, 3);
	}

	/**
	 * Appends the items of each array in argument order into a fresh array. A null array adds
	 * nothing, so im with 2 items and no socialprofile yields 2 items. An item that fails to read
	 * is logged and skipped.
	 */
	private JSONArray mergeArrays(JSONArray... arrays) {
		JSONArray ret = new JSONArray();
		for (JSONArray arr : arrays) {
			int start = 0;
			if (arr != null) {
				start = arr.length();
			}
			for (int i = 0; i < start; i++) {
				try {
					ret.put(arr.get(i));
				} catch (JSONException e) {
					logger.error("JioContactObject", "problem parsing json: " + e.toString());
				}
			}
		}
		return ret;
	}

	public String getPhoneticMiddleName() {
		return getString("phonetic.middlename");
	}

	public JSONArray getAddresses() {
		return getJsonArray("address");
	}

	public String getPrefix() {
		return getString("prefix");
	}

	public JSONArray getRelations() {
		return getJsonArray("relation");
	}

	/**
	 * Absent gives 0; text that is not a whole number throws NumberFormatException to the caller,
	 * as in getFavourite and getTimesContacted.
	 */
	public int getSendToVoicemail() {
		String str = getString("sendtovoicemail");
		if (str != null) {
			return Integer.parseInt(str);
		}
		return 0;
	}

	public JSONArray getSips() {
		return getJsonArray("sip");
	}

	public String getRawSourceId() {
		return getString("rawaccount.sourceid");
	}

	public int getFavourite() {
		String str = getString("favourite");
		if (str != null) {
			return Integer.parseInt(str);
		}
		return 0;
	}

	public String getSuffix() {
		return getString("suffix");
	}

	public String getRawSync1() {
		return getString("rawaccount.sync1");
	}

	public String getRawSync2() {
		return getString("rawaccount.sync2");
	}

	public String getRawSync3() {
		return getString("rawaccount.sync3");
	}

	public String getRawSync4() {
		return getString("rawaccount.sync4");
	}

	public int getTimesContacted() {
		String str = getString("timescontacted");
		if (str != null) {
			return Integer.parseInt(str);
		}
		return 0;
	}

	public JSONArray getWebs() {
		return getJsonArray("web");
	}

	// modifiers
	public void setDisplayName(String displayName) {
		// Writes the same key that getDisplayName reads.
		putString("displayname", displayName);
	}

    public void setRingtoneUri(String uri) {
        putString("ringtone.uri", uri);
    }

	/**
	 * Decodes again on each call without caching; the input must be Base64 without line breaks.
	 */
	public Bitmap getAvatar() {
		String image64 = getString("icon.avatar");
		if (image64 != null) {
			byte[] b = Base64.decode(image64, Base64.NO_WRAP);
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		}
		return null;
	}

	public String getDisplayName() {
		return getString("displayname");
	}

	public JSONArray getEmails() {
		return getJsonArray("email");
	}

	public JSONArray getEvents() {
		return getJsonArray("event");
	}

	public String getFirstName() {
		return getString("firstname");
	}

    public String getRingtoneUri() {
        return getString("ringtone.uri");
    }

	public JSONArray getGroups() {
		return getJsonArray("group");
	}

	/**
	 * im entries come first, followed by socialprofile entries.
	 */
	public JSONArray getImsAndProfiles() {
		return mergeArrays(getJsonArray("im"), getJsonArray("socialprofile"));
	}

	public String getLastName() {
		return getString("lastname");
	}

	public String getLastTimeContacted() {
		return getString("lasttimecontacted");
	}

	public String getMiddleName() {
		return getString("middlename");
	}

	public JSONArray getNicknames() {
		return getJsonArray("nickname");
	}

	public JSONArray getNotes() {
		return getJsonArray("note");
	}

	public JSONArray getCompanies() {
		return getJsonArray("company");
	}

	public JSONArray getPhones() {
		// Each entry's value is replaced by its ContactLabels.formatNumber form and put back at
		// the same index; the array is returned as getJsonArray gave it, null included.
		JSONArray ret = getJsonArray("phone");
		int i = 0;
		while (ret != null && i < ret.length()) {
			try {
				JSONObject json = ret.getJSONObject(i);
				// An entry without a value string throws JSONException here and jumps to the
				// catch.
				json.put("value", ContactLabels.formatNumber(json.getString("value")));
				ret.put(i, json);
			} catch (JSONException e) {
				// entry is left unchanged
			}
			i++;
		}
		return ret;
	}

	public String getPhoneticFirstName() {
		return getString("phonetic.firstname");
	}

	public String getPhoneticLastName() {
		return getString("phonetic.lastname");
	}
}
