/*
 * Models a nearby device the app can pair with, built from a group name, from explicit
 * manufacturer, model and uuid values, from a JSON description, or from a Parcel. getUniqueName
 * encodes the device as manufacturer.identifier._uuid after sanitizing, and the group-name
 * constructor parses that form back, restoring spaces in the manufacturer. equals matches on uuid
 * or on sanitized manufacturer and identifier, so devices built from different sources can still
 * compare equal. advertised and peerId track discovery and connection, and the Parcel pair must
 * keep one field order.
 */
package com.zenlerio.jio.jiocore.objects;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jiocore.support.FileLogger;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JioPeerDevice
  implements Parcelable
{
  private static final FileLogger logger = FileLogger.getInstance();
  private String identifier;
  private String uuid;
  private String manufacture;
  private String peerId;
  private String os;
  private String osVersion;
  private String deviceId;
  /**
   * 0 from the name and explicit constructors, 1 from the JSON constructor; toString prints 0 as
   * Not Advertised and anything else as Advertised.
   */
  private int advertised;
  private boolean supportsAllJoyn = true;
  private String ipAddress;

  public JioPeerDevice()
  {
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
   * every later field.
   */
  private JioPeerDevice(Parcel paramParcel)
  {
    this.manufacture = paramParcel.readString();
    this.identifier = paramParcel.readString();
    this.uuid = paramParcel.readString();
    this.peerId = paramParcel.readString();
    this.ipAddress = paramParcel.readString();
    this.deviceId = paramParcel.readString();
    this.os = paramParcel.readString();
    this.osVersion = paramParcel.readString();
    this.supportsAllJoyn = (1 == paramParcel.readInt());
    this.advertised = paramParcel.readInt();
  }

  public static final Parcelable.Creator<JioPeerDevice> CREATOR = new Parcelable.Creator<JioPeerDevice>()
  {
    @Override
    public JioPeerDevice createFromParcel(Parcel paramParcel)
    {
      return new JioPeerDevice(paramParcel);
    }

    @Override
    public JioPeerDevice[] newArray(int paramInt)
    {
      return new JioPeerDevice[paramInt];
    }
  };

  /**
   * Parses the getUniqueName form: Sony.Xperia_Z._u1 splits on dots into Sony, Xperia_Z and _u1,
   * giving manufacture Sony, identifier Xperia_Z with its underscore kept, and uuid u1. Missing
   * parts, os and osVersion stay null.
   */
  public JioPeerDevice(String paramString)
  {
    logger.debug("JioPeerDevice", "from group name: JioPeerDevice(" + paramString + ")");
    if (paramString != null) {
      String[] arrayOfString = paramString.split("\\.");
      if (arrayOfString.length > 0) {
        // Underscores in the manufacturer become spaces, so LG_Electronics reads back as LG
        // Electronics.
        this.manufacture = unescapeUnderscores(arrayOfString[0]);
      }
      if (arrayOfString.length > 1) {
        this.identifier = arrayOfString[1];
      }
      if (arrayOfString.length > 2)
        this.uuid = dropPrefix(arrayOfString[2]);
    }
    this.advertised = 0;
    this.peerId = null;
    this.supportsAllJoyn = true;
  }

  /**
   * Sets os to Android and osVersion from the running device, which the other constructors do not
   * do.
   */
  public JioPeerDevice(String manufacture, String identifier, String uuid)
  {
    this.manufacture = unescapeUnderscores(manufacture);
    this.identifier = identifier;
    this.uuid = uuid;
    this.advertised = 0;
    this.peerId = null;
    this.os = "Android";
    this.osVersion = Build.VERSION.RELEASE;
    this.supportsAllJoyn = true;
    logger.debug("JioPeerDevice", "from man/ident/uuid: JioPeerDevice(" + manufacture + "," + identifier + "," + uuid + ")");
  }

  public JioPeerDevice(JSONObject paramJSONObject) {
    // Each missing key reads as null through getJsonString; the model key fills identifier.
    this.ipAddress = getJsonString(paramJSONObject, "ipAddress");
    this.manufacture = getJsonString(paramJSONObject, "manufacture");
    if (this.manufacture != null) {
      this.manufacture = unescapeUnderscores(this.manufacture);
    }
    this.identifier = getJsonString(paramJSONObject, "model");
    this.uuid = getJsonString(paramJSONObject, "uuid");
    this.os = getJsonString(paramJSONObject, "os");
    this.osVersion = getJsonString(paramJSONObject, "os.version");
    this.deviceId = getJsonString(paramJSONObject, "deviceID");
    // AllJoyn support is assumed when the key is absent or unreadable as a boolean.
    this.supportsAllJoyn = getJsonBoolean(paramJSONObject, "AllJoynSupported", true);

    this.advertised = 1;
    this.peerId = null;
    logger.debug("JioPeerDevice", "from obj: JioPeerDevice(" + paramJSONObject + ")");
  }

  /**
   * Turns a missing or unreadable key into null instead of a JSONException.
   */
  private String getJsonString(JSONObject paramJSONObject, String paramString) {
    String localObject = null;
    try {
      localObject = paramJSONObject.getString(paramString);
    } catch (JSONException localJSONException) {
    }
    return localObject;
  }

  private boolean getJsonBoolean(JSONObject paramJSONObject, String paramString, boolean paramBoolean)
  {
    try
    {
      paramBoolean = paramJSONObject.getBoolean(paramString);
    }
    catch (JSONException localJSONException)
    {
    }
    return paramBoolean;
  }

  /**
   * Whitespace becomes underscores, then anything other than letters, digits, dots and underscores
   * is dropped: Xperia Z (u1) becomes Xperia_Z_u1.
   */
  private String sanitize(String paramString) {
    return paramString.replaceAll("[\\s]", "_").replaceAll("[^0-9a-zA-Z\\._]", "");
  }

  private String unescapeUnderscores(String paramString) {
    return paramString.replaceAll("[_]", " ");
  }

  /**
   * Drops everything up to and including the first underscore, so _u1 gives u1 and a_b_c gives
   * b_c; a string without one is returned whole.
   */
  private String dropPrefix(String paramString) {
    String str = null;
    if (paramString == null)
      str = null;
    else {
      int i = paramString.indexOf("_");
      if (i >= 0)
        str = paramString.substring(i + "_".length());
      else {
        str = paramString;
      }
    }
    return str;
  }

  /**
   * Omits the manufacturer when the upper-cased identifier already contains it: Sony, Xperia Z, u1
   * gives SONY Xperia Z (u1), while Sony, SonyXperia, u1 gives SonyXperia (u1) after trim. Passing
   * true sanitizes, turning the first into SONY_Xperia_Z_u1.
   */
  public String formatName(boolean paramBoolean) {
    String str1 = this.identifier.toUpperCase(Locale.UK);
    String str2 = this.manufacture.toUpperCase(Locale.UK);
    String str3 = String.format("%s %s (%s)", new Object[] { str1.contains(str2) ? "" : str2, this.identifier, this.uuid }).trim();
    String str4 = paramBoolean ? sanitize(str3) : str3;
    return str4;
  }

  @Override
  public boolean equals(Object paramObject)
  {
    boolean bool = false;
    if ((paramObject != null) && ((paramObject instanceof JioPeerDevice))) {
      JioPeerDevice localJioPeerDevice = (JioPeerDevice)paramObject;
      // Equal when the uuids match, or when this device's manufacturer and identifier match the
      // other's sanitized values ignoring case, so identifier Xperia_Z from a parsed group name
      // matches Xperia Z. A null uuid here falls through to the name test.
      if (((this.uuid != null) && (this.uuid.equals(localJioPeerDevice.uuid))) || ((this.manufacture != null) && (this.manufacture.equalsIgnoreCase(sanitize(localJioPeerDevice.manufacture))) && (this.identifier != null) && (this.identifier.equalsIgnoreCase(sanitize(localJioPeerDevice.identifier)))))
        bool = true;
    }
    return bool;
  }

  /**
   * Falls back to the first IMEI of JioSwitchApplication.getDeviceImeis() and stores it, so later calls keep
   * that value.
   */
  public String getDeviceId() {
    if (this.deviceId == null) {
      this.deviceId = JioSwitchApplication.getDeviceImeis()[0];
    }
    return this.deviceId;
  }

  public String getManufacture() {
    return this.manufacture;
  }

  public String getIdentifier() {
    return this.identifier;
  }

  public String getUuid() {
    return this.uuid;
  }

  public String getIpAddress() {
    return this.ipAddress;
  }

  public final String getOs() {
    return this.os;
  }

  public final String getOsVersion() {
    return this.osVersion;
  }

  public void setAdvertised(int paramInt) {
    this.advertised = paramInt;
  }

  public void setPeerId(String paramString) {
    this.peerId = paramString;
  }

  /**
   * Connected only means a peer id has been set; each call also logs at error level.
   */
  public boolean isConnected() {
    logger.error("JioPeerDevice", "we should test to see if peer is still gone!!! - peerID=" + this.peerId);
    return this.peerId != null;
  }

  public boolean isAllJoynSupported() {
    logger.debug("JioPeerDevice", "isSupportsAllJoyn? " + this.supportsAllJoyn);
    return this.supportsAllJoyn;
  }

  /**
   * Trims the manufacturer and omits it when empty or already inside the identifier: Sony with
   * Xperia Z gives SONY - Xperia Z, while Sony with SonyXperia gives just SonyXperia.
   */
  public String getLabel() {
    String str1 = this.identifier.toUpperCase(Locale.UK);
    String str2 = this.manufacture.toUpperCase(Locale.UK).trim();
    return (str2.length() != 0) && (!str1.contains(str2)) ? String.format("%s - %s", new Object[] { str2, this.identifier }) : this.identifier;
  }

  /**
   * When the identifier already contains the manufacturer, the manufacturer field itself is
   * replaced by a single space, which later getLabel calls then leave out. That space sanitizes to
   * an underscore: Sony, SonyXperia, u1 gives _.SonyXperia._u1, while LG Electronics, G3, u1 gives
   * LG_Electronics.G3._u1.
   */
  public String getUniqueName() {
    if (this.identifier.toUpperCase(Locale.UK).contains(this.manufacture.toUpperCase(Locale.UK))) {
      this.manufacture = " ";
    }
    return sanitize(String.format("%s.%s._%s", new Object[] { this.manufacture, this.identifier, this.uuid }));
  }

  @Override
  public String toString()
  {
    return "[manufacture: " + this.manufacture + ", " + "identifier: " + this.identifier + ", " + "uuid: " + this.uuid + ", " + "peer id: " + (this.peerId == null ? "Not Connected" : this.peerId) + ", " + "advertised? " + (this.advertised == 0 ? "Not Advertised" : "Advertised") + "]";
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  /**
   * Writes in the same order the Parcel constructor reads, with supportsAllJoyn as 1 or 0.
   */
  @Override
  public void writeToParcel(Parcel paramParcel, int paramInt) {
    paramParcel.writeString(this.manufacture);
    paramParcel.writeString(this.identifier);
    paramParcel.writeString(this.uuid);
    paramParcel.writeString(this.peerId);
    paramParcel.writeString(this.ipAddress);
    paramParcel.writeString(this.deviceId);
    paramParcel.writeString(this.os);
    paramParcel.writeString(this.osVersion);
    paramParcel.writeInt(this.supportsAllJoyn ? 1 : 0);
    paramParcel.writeInt(this.advertised);
  }
}
