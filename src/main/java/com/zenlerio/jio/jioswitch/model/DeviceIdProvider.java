/*
 * Builds a transfer record as a single JSON object, adding fields step by step and serializing it
 * as text or UTF-8 bytes. open() stamps a start time into "transferDetails" when that section is
 * absent; the add methods fill "dataTransferDetails", the two app arrays and the device sections;
 * close() writes store, profile and end-time fields into "transferDetails". Nested writes go
 * through putNested, which reads or creates the inner object and stores it back under its outer
 * key. isValid decides whether the record holds enough to keep, and stripAppData removes the app
 * lists and some profile fields. A transfer id is built from a fingerprint JSON and cached in the
 * instance.
 */
package com.zenlerio.jio.jioswitch.model;

import android.text.TextUtils;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.utils.DeviceFingerprint;
import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.support.FileLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceIdProvider {
  /**
   * Every method reads and writes this one object; the one-argument constructor stores the
   * caller's object itself, so later puts change that same object.
   */
  private JSONObject transferLog; // implemented as a JSON object
  private static final FileLogger logger = FileLogger.getInstance();
  /**
   * Null until getTransferId or assignTransferId runs; getTransferId caches it and
   * assignTransferId replaces it.
   */
  private String transferId;
  /**
   * Formats with milliseconds and a numeric zone offset; because currentTimestamp sets UTC first,
   * the result ends in +0000.
   */
  private static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
  private static final TimeZone utcZone = TimeZone.getTimeZone("UTC");
  /**
   * Changed only by seal(); once true, isValid(true) accepts a record that has a destination
   * device even with no transfer data or app lists.
   */
  private boolean sealed = false;
  
	/**
	 * Returns the current instant in UTC; the zone is set on the shared formatter on every call,
	 * just before formatting.
	 */
	public static String currentTimestamp() {
	  isoFormat.setTimeZone(utcZone); 
	  return isoFormat.format(new Date());
	}
  
  /**
   * Resets the fingerprint's static counter and seed to fixed values before each build, then
   * formats every field through the override below; the JSON text it returns is the id.
   */
  private String generateId() {
		DeviceFingerprint.seedCounter = 7;
		DeviceFingerprint.baseSeed = 42;
	  DeviceFingerprint fingerprint = new DeviceFingerprint() {
	    @Override
	    public void appendField(StringBuffer buffer, String key, String value) {
	      buffer.append(",");
	      // Steps the shared counter once per field; e.g. with seedCounter at 7 the index is 147
	      // mod payloadBytes.length and the counter becomes 8, so the next field uses 168 mod that
	      // length.
	      int index = Math.abs(seedCounter++) * 21 % payloadBytes.length;
	      int v = 0xFF & payloadBytes[index];
	      // The byte's value in 0..255 picks the padding: below 85 nothing, below 170 a space,
	      // otherwise a tab.
	      if (v < 256 / 3) {
	        buffer.append("");
	      } else if (v < 256 * 2 / 3) {
	        buffer.append(" ");
	      } else {
	        buffer.append("\t");
	      }
	      // The low bit of digestBytes[2] decides whether a carriage return comes before the
	      // newline.
	      int w = 0xFF & digestBytes[2];
	      if ((w & 1) == 1) {
	        buffer.append("\r");
	      }
	      buffer.append("\n\"");
	      buffer.append(key);
	      buffer.append("\": \"");
	      // Double quotes inside the value are backslash-escaped to keep the pair quoted; value
	      // must be non-null here.
	      buffer.append(value.replace("\"", "\\\""));
	      buffer.append("\"");
	    }
	  };
	  String json = fingerprint.buildFingerprintJson();
	  return json;
  }
  
  /**
   * Uses the given object directly, with no copy and no null check.
   */
  public DeviceIdProvider(JSONObject transferLog) {
    super();
    this.transferLog = transferLog;
  }
  
  public DeviceIdProvider() {
    super();
    this.transferLog = new JSONObject();
  }
  
  /**
   * Requires a "destinationDevice" section plus transfer details or either app list, or, when
   * matureOnly is set, a sealed log. Example: a log holding only "destinationDevice" passes only
   * as isValid(true) after seal(). On failure each key check is logged separately for diagnosis.
   */
  public boolean isValid(boolean matureOnly) {
    logger.info("TransferLog", "isValid");
    boolean rcode = transferLog != null && transferLog.has("destinationDevice")
                    && ((matureOnly && sealed) || transferLog.has("dataTransferDetails") || transferLog.has("appsInstalled") || transferLog.has("preInstalledApps"));
    logger.debug("TransferLog", "isValid: " + (rcode ? "YES" : "NO"));
    if (! rcode) {
      logger.error("TransferLog", "isValid: mTransferLog=" + transferLog);
      logger.debug("TransferLog", "isValid: has receiver? " + transferLog.has("destinationDevice"));
      logger.debug("TransferLog", "isValid: has transfer details? " + transferLog.has("dataTransferDetails"));
      logger.debug("TransferLog", "isValid: has recommended apps? " + transferLog.has("appsInstalled"));
      logger.debug("TransferLog", "isValid: has pre-installed apps? " + transferLog.has("preInstalledApps"));
    }
    return rcode;
  }
  
  /**
   * Finalizes "transferDetails": the store id is the application's store code, replaced by the
   * saved store id preference only for in-store customers. Synchronized on the instance, like
   * assignTransferId, so the two don't run at once on one log.
   */
  public synchronized void close() {
  	String appStoreId = JioSwitchApplication.getStoreCode();
  	boolean isInstoreCustomer = JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.instore_customer", false);
  	if(isInstoreCustomer){
  		appStoreId = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.store_id", appStoreId);
  	}
  	String ageGroup = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.age_group", "");
  	String gender = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.gender", "");
  	
  	// Taken on every call; calling close() again overwrites the end date and the other
  	// transferDetails keys, since put replaces existing keys.
  	String transEndDate = DeviceIdProvider.currentTimestamp();
  	
  	putNested("transferDetails", "appStoreId", appStoreId); 
  	
  	try { 
  	long appStoreIdInt = Long.parseLong(appStoreId); 
  	// A positive numeric store id gives "H", zero or negative gives "D"; e.g. "1234" gives H and
  	// "0" gives D.
  	if(appStoreIdInt > 0) { 
  		putNested("transferDetails", "apiOriginator", "H"); 
  	}else{ 
  		putNested("transferDetails", "apiOriginator", "D"); 
  		} 
  	} catch(NumberFormatException e){ 
  		System.out.println("NumberFormatException: " + e.getMessage()); 
  	} 
  	
  	putNested("transferDetails", "stbBoxId", "1");
  	putNested("transferDetails", "ageGroup", ageGroup);
  	putNested("transferDetails", "gender", gender);
  	putNested("transferDetails", "transEndDate", transEndDate);
    logger.info("TransferLog", "close() mTransferLog=" + transferLog);
  }
  
  /**
   * Stores the count under dataTransferDetails as "dest" plus the name from countName; codes it
   * doesn't map are ignored. E.g. type 3 with 50 stores destContactCnt=50.
   */
  public void addDestCount(int numericType, int number) {
    String name = countName(numericType);
    if (name != null) {
      putNested("dataTransferDetails", "dest" + name, Integer.valueOf(number));
    }
  }
  
  /**
   * Source-side counterpart of addDestCount; e.g. type 13 with 12 stores srcPhotoCnt=12, and an
   * unmapped type writes nothing.
   */
  public void addSrcCount(int numericType, int number) {
    String name = countName(numericType);
    if (name != null) {
      putNested("dataTransferDetails", "src" + name, Integer.valueOf(number));
    }
  }
  
  /**
   * Builds the id on the first call and caches it without writing it into the log;
   * assignTransferId is the method that stores "vId".
   */
  public String getTransferId() {
    if (transferId == null) {
      transferId = generateId();
    }
    return transferId;
  }
  
  public boolean isSealed() {
    return sealed;
  }

  /**
   * A log with no transfer content of its own may be dropped after its last failed post.
   */
  public boolean isDiscardable() {
    // Uses the non-mature check, so being sealed never stops a log from being discardable.
    return !isValid(false);
  }
  
  /**
   * True only when the key existed and was removed; an absent key leaves the log untouched.
   */
  private boolean removeKey(String name) {
    Object value = transferLog.has(name) ? transferLog.remove(name) : null;
    return (value != null);
  }
  
  /**
   * Adds a start time only when "transferDetails" is absent or JSON null, so reopening a log that
   * already has that section keeps its first start time.
   */
  public void open() {
    logger.info("TransferLog", "open()");
    if (transferLog.isNull("transferDetails"))
    {
      String startTime = DeviceIdProvider.currentTimestamp();
      putNested("transferDetails", "transStartDate", startTime);
    }
  }
  
  /**
   * Regenerates the id even when one is cached, replaces the cache and writes it under the
   * top-level "vId" key.
   */
  public synchronized void assignTransferId() {
    transferId = generateId();
    putValue("vId", transferId);
  }
  
  /**
   * Each call appends the app to the "appsInstalled" array, so earlier apps are kept.
   */
  public void addInstalledApp(int id, String appName, int capId) {
    try
    {
      JSONObject item = new JSONObject();
      item.put("id", id);
      item.put("name", appName);
      item.put("capId", capId);
      
      // optJSONArray gives null when the key is missing or not an array; a new array is then
      // started.
      JSONArray value = transferLog.optJSONArray("appsInstalled");
      if (value == null) {
        value = new JSONArray();
      }
      value.put(item);
      // Storing the array again matters for a new array; an existing one was already changed in
      // place by the put above.
      transferLog.put("appsInstalled", value);
    }
    catch (JSONException e)
    {
      logger.error("TransferLog", "addInstalledApp(); problem adding app \"" + id + "\", \"" + appName + "\": " + e.toString());
    }
  }
  
  /**
   * Same pattern as addInstalledApp, but each entry holds the package name instead of capId and
   * goes to "preInstalledApps".
   */
  public void addPreInstalledApp(int id, String appName, String packageName) {
    try
    {
      JSONObject item = new JSONObject();
      item.put("id", id);
      item.put("name", appName);
      item.put("package", packageName);
      
      JSONArray value = transferLog.optJSONArray("preInstalledApps");
      if (value == null) {
        value = new JSONArray();
      }
      value.put(item);
      // As above, the app is appended to the existing array.
      transferLog.put("preInstalledApps", value);
    }
    catch (JSONException e)
    {
      logger.error("TransferLog", "addInstalledApp(); problem adding preInstalled app \"" + id + "\", \"" + packageName + "\": " + e.toString());
    }
  }
  
  /**
   * Joins any existing dataTransferDetails comment and the new text with one space; e.g. existing
   * "a" plus "b" gives "a b". If that section is not an object, getJSONObject throws and the
   * comment is not written.
   */
  public void addComment(String comment) {
    try {
      StringBuilder blob = new StringBuilder();
      if (transferLog.has("dataTransferDetails")) {
        JSONObject dataTransferDetails = transferLog.getJSONObject("dataTransferDetails");
        if (dataTransferDetails.has("comment")) {
          blob.append(dataTransferDetails.getString("comment"));
          blob.append(" ");
          logger.info("TransferLog", "addComment() existingComment=" + blob.toString());
        } 
      }  
      blob.append(comment);
      putNested("dataTransferDetails", "comment", blob.toString());
    }
    catch (JSONException e)
    {
      logger.error("TransferLog", "addComment(); problem adding comment \"" + comment + "\": " + e.toString());
    }
  }
  
  private void putValue(String name, String value)
  {
    try
    {
      transferLog.put(name, value);
    }
    catch (JSONException e)
    {
      logger.error("TransferLog", "addToLog(); problem adding [" + name + "=" + value + "]: " + e.toString());
    }
  }
  
  private void putObject(String name, JSONObject item)
  {
    try
    {
      transferLog.put(name, item);
    }
    catch (JSONException e)
    {
      logger.error("TransferLog", "addToLog(); problem adding [" + name + "=" + item + "]: " + e.toString());
    }
  }
  
  /**
   * Read-modify-write of a nested object: the outer object is created on first use and put back
   * under its key. If present, the outer key must hold a JSONObject for the cast to succeed.
   */
  private void putNested(String outer, String key, Object item)
  {
    try
    {
      JSONObject obj = transferLog.has(outer) ? (JSONObject)transferLog.get(outer) : null;
      if (obj == null) {
        obj = new JSONObject();
      }
      obj.put(key, item);
      transferLog.put(outer, obj);
    }
    catch (JSONException e)
    {
      logger.error("TransferLog", "addToLog(); problem adding to " + outer + " [" + key + "=" + item + "]: " + e.toString());
    }
  }
  
  /**
   * Removes one field from a nested object and returns true only if that field existed; a missing
   * outer key does nothing.
   */
  private boolean removeField(String key, String field) {
    Object value = null;
    try {
      if (transferLog.has(key)) {
        JSONObject object = (JSONObject) transferLog.get(key);
        value = object.remove(field);
        transferLog.put(key, object);
      }
    } catch (JSONException e) {
      logger.error("TransferLog", "removeFromLog: problem removing from " + key + " [" + field + "]: " + e.toString());
    }
    return (value != null);
  }
  
  /**
   * One-way: nothing in this class clears the flag again.
   */
  public void seal() {
    sealed = true;
  }
  
  /**
   * Maps numeric type codes to the name suffix used by addSrcCount and addDestCount; any other
   * code gives null.
   */
  private String countName(int numericType)
  {
    String name;
    switch (numericType)
    {
      case 3: 
        name = "ContactCnt";
        break;
      case 8: 
        name = "MsgCnt";
        break;
      case 9: 
        name = "CallLogCnt";
        break;
      case 13: 
        name = "PhotoCnt";
        break;
      case 14: 
        name = "VideoCnt";
        break;
      case 12: 
        name = "MusicCnt";
        break;
      case 6: 
        name = "CalCnt";
        break;
      case 11: 
        name = "AppListCnt";
        break;
      case 7: 
        name = "DocumentsCnt";
        break;
      
      default: 
        name = null;
    }
    return  name;
  }
  
  /**
   * Removes both app arrays, gender and age group from transferDetails, and the destination brand.
   * Returns true if either app array was present; the field removals don't affect the result.
   */
  public boolean stripAppData() {
	  logger.debug("TransferLog", "stripAppData");
	  boolean appsInstalledRemoved = removeKey("appsInstalled");
	  boolean preInstalledAppsRemoved = removeKey("preInstalledApps");
	  removeField("transferDetails", "gender");
	  removeField("transferDetails", "ageGroup");
	  removeField("destinationDevice", "destDeviceBrand");
	  return (appsInstalledRemoved || preInstalledAppsRemoved);
  }
  
	/**
	 * Adds the device section only when logKey is absent or JSON null, so the first device stored
	 * under a key stays and later calls are ignored. deviceScope is the field-name prefix, e.g.
	 * "dest" gives destModelName.
	 */
	public void addDevice(PeerDevice device, String deviceScope, String logKey) {
	    if (device == null) {
	      logger.error("TransferLog", "addDevice() device is NULL for " + deviceScope + "," + logKey);
	    } else {
	      JSONObject item = createDeviceObject(device, deviceScope);
	      if (transferLog.isNull(logKey)) {
	        putObject(logKey, item);
	      }
	    }
	}
  
  /**
   * Returns the UTF-8 bytes of the compact JSON text, or null if encoding fails.
   */
  public byte[] toBytes() {
    byte[] bytes = null;
    try {
      bytes = transferLog.toString().getBytes("UTF-8");
    } catch (Exception e) {
      logger.error("TransferLog", "Problem converting contents to byte array");
    }
    return bytes;
  }
  
  @Override
  public String toString() {
    return transferLog.toString();
  }
  
  /**
   * Builds a flat object with prefixed keys; e.g. prefix "src" gives srcModelName, srcOS,
   * srcOSVersion, srcIMEINo and srcDeviceBrand. Only the "dest" prefix with an OS name containing
   * "Android" adds the second id (when non-empty), lifespan, ad id and MAC fields. A JSONException
   * keeps the fields put so far and skips the rest.
   */
  private JSONObject createDeviceObject(PeerDevice device, String prefix) {
    String modelName = null;
    String osName = null;
    String osVersion = null;
    String imeiNo = null;
    
    JSONObject item = new JSONObject();
    try {
      osName = device.getOsName();
      modelName = device.getCombinedName();
      osVersion = device.getOsVersion();
      imeiNo = device.getImei(0);
      item.put(prefix + "ModelName", modelName);
      item.put(prefix + "OS", osName);
      item.put(prefix + "OSVersion", osVersion);
      item.put(prefix + "IMEINo", imeiNo);
      if(prefix.equals("dest")) {
      	if (osName != null && osName.contains("Android")) {
      		String imeiNo2 = device.getImei(1);
      		if (!TextUtils.isEmpty(imeiNo2)) {
      			item.put(prefix + "IMEINo2", device.getImei(1));
      		}
      		String deviceLifespan = device.getFullVersionFlag();
      		item.put(prefix + "DeviceLifespan", deviceLifespan);
      		
      		String googleAdId = device.getAlias();
      		item.put(prefix + "GoogleAdId", googleAdId);
      		String wifiMacAddress = device.getLocalUuid();
      		item.put(prefix + "MacId", wifiMacAddress);
      	}
      }
      	
      // Brand is added for every prefix, after the dest-only fields; stripAppData later removes
      // destDeviceBrand.
      item.put(prefix + "DeviceBrand", device.getManufacture());
    } catch (JSONException e) {
      logger.error("TransferLog", "createDeviceObject() " + e.toString());
    }
    return item;
  }
}
