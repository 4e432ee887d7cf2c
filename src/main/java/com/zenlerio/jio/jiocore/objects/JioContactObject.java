/*
 * Reads one contact record built from JSON with the fixed value 3. Scalar fields are plain string
 * lookups, the counters and flags are parsed from strings into ints, and multi-valued fields come
 * back as raw JSONArrays. Instant-message and social-profile entries are joined into one array by
 * mergeArrays, and the avatar is decoded from Base64 on each call. setDisplayName is the only
 * writer.
 */
package com.zenlerio.jio.jiocore.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.zenlerio.jio.jiocore.support.FileLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JioContactObject extends JioTransferObject
{
  private static final FileLogger logger = FileLogger.getInstance();

  public JioContactObject(JSONObject paramJSONObject)
  {
    super(paramJSONObject, 3);
  }

  /**
   * Copies every element of each input array, in argument order, into a new array, so the result
   * is non-null even when every input is null.
   */
  private JSONArray mergeArrays(JSONArray... paramArrayOfJSONArray) {
    JSONArray localJSONArray = new JSONArray();
    for (JSONArray localObject1 : paramArrayOfJSONArray) {
      // A null array counts as length 0 and is skipped.
      int i = localObject1 == null ? 0 : localObject1.length();
      for (int j = 0; j < i; j++) {
        try {
          localJSONArray.put(localObject1.get(j));
        } catch (JSONException localJSONException) {
          logger.error("JioContactObject", "problem parsing json: " + localJSONException.toString());
        }
      }
    }
    return localJSONArray;
  }

  public JSONArray getWeb() {
    return getJsonArray("web");
  }

  public JSONArray getImsAndProfiles() {
    // im entries come first, then socialprofile entries; e.g. 2 and 1 entries give a 3-element
    // array.
    return mergeArrays(new JSONArray[] { getJsonArray("im"), getJsonArray("socialprofile") });
  }

  public JSONArray getSip() {
    return getJsonArray("sip");
  }

  public JSONArray getRelations() {
    return getJsonArray("relation");
  }

  /**
   * No caching: each call decodes icon.avatar again, and an absent string gives null.
   */
  public Bitmap getAvatar() {
    Bitmap localBitmap = null;
    String str = getString("icon.avatar");
    if (str != null) {
      byte[] arrayOfByte = Base64.decode(str, Base64.NO_WRAP);
      localBitmap = BitmapFactory.decodeByteArray(arrayOfByte, 0, arrayOfByte.length);
    }
    return localBitmap;
  }

  public String getPrefix() {
    return getString("prefix");
  }

  public String getSuffix() {
    return getString("suffix");
  }

  public String getRingtoneUri() {
    return getString("ringtone.uri");
  }

  public String getLastTimeContacted() {
    return getString("lasttimecontacted");
  }

  public String getDisplayName() {
    return getString("displayname");
  }

  public String getAccountName() {
    return getString("rawaccount.name");
  }

  public String getAccountType() {
    return getString("rawaccount.type");
  }

  public String getSourceId() {
    return getString("rawaccount.sourceid");
  }

  public String getSync1() {
    return getString("rawaccount.sync1");
  }

  public String getSync2() {
    return getString("rawaccount.sync2");
  }

  public String getSync3() {
    return getString("rawaccount.sync3");
  }

  public String getSync4() {
    return getString("rawaccount.sync4");
  }

  public String getFirstName() {
    return getString("firstname");
  }

  public String getLastName() {
    return getString("lastname");
  }

  public String getMiddleName() {
    return getString("middlename");
  }

  public String getPhoneticFirstName() {
    return getString("phonetic.firstname");
  }

  public String getPhoneticLastName() {
    return getString("phonetic.lastname");
  }

  public String getPhoneticMiddleName() {
    return getString("phonetic.middlename");
  }

  /**
   * Writes the same displayname key that getDisplayName reads.
   */
  public void setDisplayName(String paramString) {
    putString("displayname", paramString);
  }

  /**
   * Absent gives 0; a non-integer string throws NumberFormatException. getFavourite and
   * getSendToVoicemail parse the same way.
   */
  public int getTimesContacted() {
    String str = getString("timescontacted");
    return str != null ? Integer.parseInt(str) : 0;
  }

  public int getFavourite() {
    String str = getString("favourite");
    return str != null ? Integer.parseInt(str) : 0;
  }

  public int getSendToVoicemail() {
    String str = getString("sendtovoicemail");
    return str != null ? Integer.parseInt(str) : 0;
  }

  public JSONArray getNicknames() {
    return getJsonArray("nickname");
  }

  public JSONArray getEmails() {
    return getJsonArray("email");
  }

  public JSONArray getPhones() {
    return getJsonArray("phone");
  }

  public JSONArray getAddresses() {
    return getJsonArray("address");
  }

  public JSONArray getNoteEntries() {
    return getJsonArray("note");
  }

  public JSONArray getEvents() {
    return getJsonArray("event");
  }

  public JSONArray getGroups() {
    return getJsonArray("group");
  }

  public JSONArray getCompany() {
    return getJsonArray("company");
  }
}
