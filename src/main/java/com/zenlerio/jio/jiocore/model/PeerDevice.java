/*
 * Describes a remote or local device for discovery and transfer. An instance is built in one of
 * four ways: from a Wi-Fi Direct WifiP2pDevice, from manufacturer, model and uuid strings, from a
 * received JSON object, or from a Parcel. toJsonObject writes most fields under the keys the JSON
 * constructor reads, and writeToParcel must write fields in exactly the order the private Parcel
 * constructor reads them. Supported features are kept both as raw JSON and as a parsed map, and
 * the is*Supported checks read only the map. Several getters fill a field from
 * JioSwitchApplication on their first call and cache it: profile name, full-version flag, local
 * uuid, IMEI list and device id.
 */
package com.zenlerio.jio.jiocore.model;

import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jiocore.support.ContactLabels;
import com.zenlerio.jio.jiocore.support.FileLogger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PeerDevice implements Parcelable {
    /**
     * One logger instance is shared by every PeerDevice.
     */
    private final static FileLogger logger = FileLogger.getInstance();
    private String manufacture;
    private String model;
    private String uuid;
    private String ipAddress;
    private int port;
    private String deviceId;
    private String hardwareId;
    private String osName;
    private String osVersion;
    private String peerId;
    private String transportType;
    private int transportVersion;
    /**
     * Raw key bytes: parsePublicKey decodes them from Base64 text, and getPublicKeyString encodes
     * them back.
     */
    private byte [] publicKey;
    private boolean allJoynSupported;
    /**
     * A value of 0 means not advertised; isAdvertised treats any value of 1 or more as advertised.
     */
    private int advertised;
    private String fullVersionFlag;
    private String extraInfo;
    private String localUuid;
    /**
     * Holds -1 when built from Wi-Fi Direct or from JSON without "iconIndex"; randomIconIndex
     * gives 0 to 9.
     */
    private int iconIndex;
    private String profileName;
    private String[] imeiNumbers;
    private int usbMode;
    private String wifiDirectName;
    private String wifiDirectAddress;
    private boolean wifiDirectGroupOwner;
    /**
     * Holds a WifiP2pDevice status constant, which isConnectable and getWifiDirectStatusText read.
     */
    private int wifiDirectStatus;
    /**
     * Set only by the Wi-Fi Direct constructor and setCreationTime, and never written to the
     * parcel.
     */
    private transient long creationTime;
    private JSONObject supportedFeaturesJson;
    /**
     * Starts as an empty map, so the no-arg and Parcel constructors report every feature as
     * unsupported until the map is replaced.
     */
    private HashMap<String, Boolean> supportedFeatures = new HashMap<String, Boolean>();
    
    public boolean isAndroid() {
        return (osName != null) && (osName.equalsIgnoreCase("Android"));
    }
    
    /**
     * Wi-Fi Direct peers count as connectable only in status 0; every other transport depends on
     * setPeerId having supplied an id.
     */
    public boolean isConnectable() {
        if ("wifidirect".equals(transportType)) {
            return (wifiDirectStatus == 0); // connected
        }
        return (peerId != null); // connection id is present
    }
    /**
     * Returns false when the map has no "ChunkResume" entry, for example when the peer's JSON had
     * no "SupportedFeature" object.
     */
    public boolean isChunkResumeSupported() {
        logger.debug("JioPeerDevice", "isFileResumeSupported " + supportedFeatures.toString());
        // The null check comes first because unboxing a missing Boolean would throw
        // NullPointerException.
        if (supportedFeatures.get("ChunkResume") != null)
            return supportedFeatures.get("ChunkResume");
        return false;
    }
    
    public boolean isIos() {
        return ((osName != null) && (osName.equalsIgnoreCase("iOS")));
    }
    /**
     * Works like isChunkResumeSupported, but reads the "AutoReconnect" entry.
     */
    public boolean isReconnectionSupported() {
        logger.debug("JioPeerDevice", "isReconnectionSupported " + supportedFeatures.toString());
        if (supportedFeatures.get("AutoReconnect") != null)
            return supportedFeatures.get("AutoReconnect");
        return false;
    }
    /**
     * Any peer whose OS name starts with "Windows" is refused even when it reports AllJoyn
     * support.
     */
    public boolean isAllJoynCapable() {
        return allJoynSupported && !this.isWindows();
    }
    
    public boolean isGroupOwner() {
        return wifiDirectGroupOwner;
    }
    
    public boolean isWindows() {
        return (osName != null) && (osName.startsWith("Windows"));
    }
    
    /**
     * The port goes through getPort, so an unset port is sent as 64242. The timestamp is taken
     * fresh on every call. With org.json, putting a null value removes the key, so unset fields
     * such as uuid or publicKey are left out.
     */
    public JSONObject toJsonObject() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("ipAddress", ipAddress);
            jObj.put("port", getPort());
            jObj.put("manufacture", manufacture);
            jObj.put("model", model);
            jObj.put("deviceID", deviceId);
            jObj.put("uuid", uuid);
            jObj.put("os", osName);
            jObj.put("os.version", osVersion);
            jObj.put("publicKey", getPublicKeyString());
            jObj.put("appplicationDomain", "com.switch.N.walk");
            jObj.put("timestamp", System.currentTimeMillis());
            jObj.put("AllJoynSupported", allJoynSupported);
            jObj.put("transportType", transportType);
            jObj.put("transportVersion", transportVersion);
            jObj.put("iconIndex", iconIndex);
            jObj.put("profileName", profileName);
            jObj.put("usbMode", usbMode);
            jObj.put("SupportedFeature", supportedFeaturesJson);
            jObj.put("wifiDirectName", wifiDirectName);
            jObj.put("wifiDirectId", wifiDirectAddress);
            jObj.put("wifiDirectGroupOwner", wifiDirectGroupOwner);
        } catch (JSONException e) {
            // If a put fails, the error is logged and the fields added before it are still
            // returned.
            logger.error("JioPeerDevice", "toJSONObject: PROBLEM " + e.toString());
        }
        return jObj;
    }
    
    /**
     * The uppercased manufacturer is prefixed only when the uppercased model does not already
     * contain it. For example, manufacturer "Xiaomi" and model "Redmi 5" give "XIAOMI Redmi 5",
     * while "Samsung" with "SAMSUNG-SM-G930" gives "SAMSUNG-SM-G930" after trim. A null
     * manufacturer becomes "", which every model contains, so no prefix is added.
     */
    public String getDisplayName(boolean sanitize) {
        String upperModel = (model == null) ? "" : model.toUpperCase(Locale.UK);
        String upperMan = (manufacture == null) ? "" : manufacture.toUpperCase(Locale.UK);
        String nameStr = String.format("%s %s", !upperModel.contains(upperMan) ? upperMan : "", model).trim();
        if (sanitize)
            return sanitize(nameStr);
        return nameStr;
    }
    
    public String getAlias() {
        return null;
    }
    
    public void setAdvertised(int advertised) {
        this.advertised = advertised;
    }
    
    /**
     * Passing true replaces the stored index with a new random 0 to 9 before returning it; false
     * returns the current value, which may be -1.
     */
    public int resolveIconIndex(boolean resolve) {
        if (resolve) {
            setIconIndex(randomIconIndex());
        }
        return iconIndex;
    }
    
    public void setTransportType(String transportType) {
        this.transportType = transportType;
    }
    
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    
    /**
     * Identity is checked in priority order. First the uuid, when both sides have one. Next this
     * side's Wi-Fi Direct name and address, compared exactly with the other's. Last, manufacturer
     * and model, compared ignoring case.
     */
    @Override
    public boolean equals(Object other) {
        if (other != null && other instanceof PeerDevice) {
            PeerDevice otherPeer = (PeerDevice) other;
            
            if (uuid != null && otherPeer.uuid != null) {
                return uuid.equals(otherPeer.uuid);
            } else if (wifiDirectName != null && wifiDirectAddress != null) {
                return (wifiDirectName.equals(otherPeer.getWifiDirectNameValue())) && (wifiDirectAddress.equals(otherPeer.getWifiDirectAddress()));
            } else {
                // Only the other side's values are sanitized. For example, another peer's model
                // "Galaxy S8" becomes "Galaxy_S8", which matches this model only if it reads
                // "galaxy_s8" in any case.
                return manufacture != null && manufacture.equalsIgnoreCase(sanitize(otherPeer.manufacture)) && model != null && model.equalsIgnoreCase(sanitize(otherPeer.model));
            }
        }
        
        return false;
    }
    
    public void setUsbMode(int usbMode) {
        this.usbMode = usbMode;
    }
    
    public void setWifiDirectName(String wifiDirectName) {
        this.wifiDirectName = wifiDirectName;
    }
    
    /**
     * Builds "manufacturer.model._uuid" and then sanitizes it. Dots are stripped from both names,
     * so the only dots left are separators. For example, "Google", "Pixel 3" and uuid "u1" give
     * "Google.Pixel_3._u1".
     */
    public String buildServiceName() {
        String upperModel = (model == null) ? " " : model.toUpperCase(Locale.UK);
        String upperMan = (manufacture == null) ? " " : manufacture.toUpperCase(Locale.UK);
        // This overwrites the manufacture field itself with " " when the model already contains
        // it. Afterwards getCombinedName trims that to "" and returns the model alone, and the
        // service name starts with "_." once sanitized.
        if (upperModel.contains(upperMan)) {
            manufacture = " ";
        }
        
        StringBuilder builder = new StringBuilder();
        builder.append((manufacture == null) ? "" : manufacture.replaceAll("\\.", ""));
        builder.append(".");
        builder.append((model == null) ? "" : model.replaceAll("\\.", ""));
        
        String fullName = builder.toString();
        return sanitize(String.format("%s._%s", fullName, uuid));
    }
    
    public String getManufacture() {
        return manufacture;
    }
    
    public final String getOsName() {
        return osName;
    }
    
    public final String getOsVersion() {
        return osVersion;
    }
    
    /**
     * Any negative port, including the -1 that marks it unset, is reported as 64242; toString
     * reads the raw field instead.
     */
    public int getPort() {
        return port < 0 ? 64242 : port;
    }
    
    /**
     * Derived once from getCombinedName, cut to 20 characters and cached. For example, "SAMSUNG -
     * Galaxy Note 10 Plus" becomes "SAMSUNG - Galaxy Not". An empty or null name gives "Unknown".
     * Later changes to model or manufacturer do not update the cached name.
     */
    public String getProfileName() {
        if (profileName == null) {
            String profileStr = getCombinedName();
            if (!TextUtils.isEmpty(profileStr)) {
                int maxLength = 20;
                profileName = profileStr.length() > maxLength
                        ? profileStr.substring(0, maxLength)
                        : profileStr;
            } else {
                profileName = "Unknown";
            }
            logger.debug("JioPeerDevice", "getProfileName: created mProfileName=\"" + profileName + "\"");
        }
        return profileName;
    }
    
    public String getPublicKeyString() {
        if (publicKey == null) {
            return null;
        }
        // Base64.DEFAULT wraps long output with line breaks, and the DEFAULT decoder in
        // parsePublicKey accepts them.
        return Base64.encodeToString(publicKey, Base64.DEFAULT);
    }
    
    /**
     * The Wi-Fi Direct address is preferred only when it is longer than 6 characters; otherwise
     * deviceId is returned, which may be null.
     */
    public String getDeviceAddress() {
        if (wifiDirectAddress != null && wifiDirectAddress.length() > 6) {
            return wifiDirectAddress;
        }
        return deviceId;
    }
    
    public String getStoredProfileName() {
        // Reads an application preference with "" as the default; no field of this instance is
        // involved.
        String storeProfileName = JioSwitchApplication.getStringPreference("StoreProfileName", "");
        return storeProfileName;
    }
    
    public long getCreationTime() {
        return creationTime;
    }
    
    public String getUuid() {
        return uuid;
    }
    
    /**
     * Computed once from the device classification: "true" only when it equals "3501", otherwise
     * "false". The cached value is carried through parcels.
     */
    public String getFullVersionFlag() {
        if (fullVersionFlag == null) {
            fullVersionFlag = JioSwitchApplication.getDeviceClassification();
            if (fullVersionFlag.equals("3501")) {
                fullVersionFlag = "true";
            } else {
                fullVersionFlag = "false";
            }
        }
        
        return fullVersionFlag;
    }
    
    /**
     * Only the peer-to-peer fields are filled here, so uuid is null and equals falls back to
     * comparing the Wi-Fi Direct name and address. Icon index and port are set to -1 to mark them
     * unresolved.
     */
    public PeerDevice(WifiP2pDevice wifiDevice) {
        this.wifiDirectAddress = wifiDevice.deviceAddress;
        this.wifiDirectName = wifiDevice.deviceName;
        this.wifiDirectGroupOwner = wifiDevice.isGroupOwner();
        this.wifiDirectStatus = wifiDevice.status;
        this.osName = "Android";
        this.iconIndex = -1;
        this.port = -1;
        this.transportType = "wifidirect";
        this.advertised = 1;
        this.creationTime = System.currentTimeMillis();
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[manufacture: ").append((manufacture == null) ? "" : manufacture);
        builder.append(", identifier: ").append((model == null) ? "" : model);
        builder.append(", uuid: ").append((uuid == null) ? "" : uuid);
        builder.append(", peer id: ").append((peerId == null) ? "Not Connected" : peerId);
        builder.append(", ip: ").append((ipAddress == null) ? "No IP" : ipAddress);
        builder.append(", port: ").append((port < 0) ? "No Port" : String.valueOf(port));
        builder.append(", os: ").append((osName == null) ? "" : osName);
        builder.append(", os rev: ").append((osVersion == null) ? "" : osVersion);
        builder.append(", transport: ").append((transportType == null) ? "" : transportType);
        builder.append(", transport rev: ").append(String.valueOf(transportVersion));
        builder.append(", advertised? ").append((advertised == 0) ? "Not Advertised" : "Advertised");
        builder.append(", iconIndex: ").append(String.valueOf(iconIndex));
        builder.append(", profileName: ").append(String.valueOf(profileName));
        builder.append(", usb mode: ").append(String.valueOf(usbMode));
        builder.append(", SupportedFeature: ").append((supportedFeaturesJson == null) ? "" : supportedFeaturesJson.toString());
        builder.append(", wifi direct name: ").append((wifiDirectName == null) ? "No WiFi Direct Name" : wifiDirectName);
        builder.append(", wifi direct id: ").append((wifiDirectAddress == null) ? "No WiFi Direct ID" : wifiDirectAddress);
        builder.append(", wifi direct group owner: ").append(wifiDirectGroupOwner ? "Yes" : "No");
        builder.append(", wifi direct status: ").append(getWifiDirectStatusText());
        builder.append("]");
        return builder.toString();
    }
    
    /**
     * Filled from the Wi-Fi MAC address on first call, then cached and parceled.
     */
    public String getLocalUuid() {
        if (localUuid == null) {
            localUuid = JioSwitchApplication.getWifiMacAddress();
        }
        return localUuid;
    }
    
    public String getWifiDirectAddress() {
        return wifiDirectAddress;
    }
    
    /**
     * Calling getProfileName may derive and cache the profile name. For an osName of exactly
     * "Android" (case-sensitive here, unlike isAndroid), with Wi-Fi Direct name "Pixel" and
     * profile "GOOGLE - Pixel 3", the title is "Pixel\n(GOOGLE - Pixel 3)".
     */
    public String getDisplayTitle() {
        String deviceName = getProfileName();
        if (deviceName.equals("Unknown")) {
            deviceName = "resolving name...";
        }
        if ("Android".equals(osName)) {
            String device = wifiDirectName != null ? wifiDirectName : "please wait";
            deviceName = String.format("%s\n(%s)", device, deviceName);
        }
        
        return deviceName;
    }
    
    /**
     * Creates a new Random on each call and returns a value from 0 to 9 inclusive.
     */
    public static int randomIconIndex() {
        Random rnd = new Random();
        int icon = rnd.nextInt(10);
        return icon;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * The write order here must stay in step with the private Parcel constructor, field by field.
     * Booleans are written as 1 or 0. publicKey, imeiNumbers, the feature map and creationTime are
     * not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(manufacture);
        dest.writeString(model);
        dest.writeString(uuid);
        dest.writeString(peerId);
        // A null IP is written as "0", and the reader turns "0" back into null.
        dest.writeString(ipAddress == null ? "0" : ipAddress);
        dest.writeInt(port);
        dest.writeString(deviceId);
        dest.writeString(hardwareId);
        dest.writeString(osName);
        dest.writeString(osVersion);
        dest.writeString(transportType);
        dest.writeInt(transportVersion);
        dest.writeInt(allJoynSupported ? 1 : 0);
        dest.writeInt(advertised);
        dest.writeString(fullVersionFlag);
        dest.writeString(extraInfo);
        dest.writeString(localUuid);
        dest.writeInt(iconIndex);
        dest.writeString(profileName);
        dest.writeInt(usbMode);
        dest.writeString(supportedFeaturesJson == null ? null : supportedFeaturesJson.toString());
        dest.writeString(wifiDirectName);
        dest.writeString(wifiDirectAddress);
        dest.writeInt(wifiDirectGroupOwner ? 1 : 0);
        dest.writeInt(wifiDirectStatus);
    }
    
    /**
     * Android's Parcelable contract needs this static CREATOR to rebuild instances through the
     * private Parcel constructor.
     */
    public static final Creator<PeerDevice> CREATOR = new Creator<PeerDevice>() {
        @Override
        public PeerDevice createFromParcel(Parcel inParcel) {
            return new PeerDevice(inParcel);
        }
        
        @Override
        public PeerDevice[] newArray(int size) {
            return new PeerDevice[size];
        }
    };
    
    /**
     * Each whitespace character becomes "_", and then everything except ASCII letters, digits, "."
     * and "_" is removed. For example, "Moto G (5)" becomes "Moto_G_5".
     */
    private String sanitize(String value) {
        if (value != null) {
            return value.replaceAll("[\\s]", "_").replaceAll("[^0-9a-zA-Z\\._]", "");
        }
        return null;
    }
    
    /**
     * Splits at the first " - ". For example, "Samsung - Galaxy S8" gives {"Samsung", "Galaxy
     * S8"}. Text without the separator gives {null, text}, and null or empty input gives {null,
     * null}.
     */
    private String[] splitManufacturerModel(String manufacturerModel) {
        String manufacture = null;
        String model = null;
        
        if (manufacturerModel != null && manufacturerModel.length() > 0) {
            int index = manufacturerModel.indexOf(" - ");
            if (index != -1) {
                manufacture = manufacturerModel.substring(0, index);
                
                index += " - ".length();
                model = manufacturerModel.substring(index);
            } else {
                model = manufacturerModel;
            }
        }
        
        return new String[] { manufacture, model };
    }
    
    /**
     * The PEM header and footer are removed only when the text starts with the header followed by
     * a newline; the remaining text goes straight to Base64.decode.
     */
    private byte[] parsePublicKey(JSONObject json, String label) {
        String s = ContactLabels.getString(json, label);
        logger.info("JioPeerDevice", "getPublicKeyFromJSON, s=" + s);
        if (s == null) {
            return null;
        }
        
        // remove leading header and trailing footer
        String header = "-----BEGIN PUBLIC KEY-----\n";
        String trailer = "-----END PUBLIC KEY-----";
        if (s.startsWith(header)) {
            s = TextUtils.substring(s, header.length(), s.indexOf(trailer));
        }
        
        return Base64.decode(s, Base64.DEFAULT);
    }
    
    /**
     * Leaves every field at its Java default, with an empty feature map.
     */
    public PeerDevice() {
    }
    
    /**
     * Declares ChunkResume as supported and AutoReconnect as not supported. The map is rebuilt
     * from the same JSON, so the raw and parsed forms agree.
     */
    public JSONObject buildSupportedFeatures() {
        JSONObject supportedFeature = new JSONObject();
        ContactLabels.putJson(supportedFeature, "ChunkResume", Boolean.valueOf(true));
        ContactLabels.putJson(supportedFeature, "AutoReconnect", Boolean.valueOf(false));
        supportedFeatures = parseSupportedFeatures(supportedFeature);
        logger.debug("JioPeerDevice", "addSupportedFeatures supportedFeature = " + supportedFeature);
        return supportedFeature;
    }
    
    /**
     * The manufacturer is normalized ("unknown" becomes null, underscores become spaces). The OS
     * version comes from Build.VERSION.RELEASE, and the feature JSON comes from
     * buildSupportedFeatures. Advertised is 0 and peerId is null.
     */
    public PeerDevice(String man, String identifier, String uuid) {
        this.manufacture = normalizeManufacturer(man);
        this.model = identifier;
        this.uuid = uuid;
        this.advertised = 0;
        this.peerId = null;
        this.osName = "Android";
        this.osVersion = Build.VERSION.RELEASE;
        this.allJoynSupported = false;
        this.transportType = "jiodiscovery";
        this.transportVersion = 3;
        this.iconIndex = randomIconIndex();
        this.supportedFeaturesJson = buildSupportedFeatures();
        logger.debug("JioPeerDevice", "from man/ident/uuid: JioPeerDevice(" + man + "," + identifier + "," + uuid + ") icon index " + iconIndex);
    }
    
    /**
     * A null object gives an empty map; otherwise both keys are always present, each defaulting to
     * false.
     */
    HashMap<String, Boolean> parseSupportedFeatures(JSONObject supportedFeatures) {
        HashMap<String, Boolean> features = new HashMap<String, Boolean>();
        if (supportedFeatures != null) {
            features.put("ChunkResume", ContactLabels.getBoolean(supportedFeatures, "ChunkResume", false));
            features.put("AutoReconnect", ContactLabels.getBoolean(supportedFeatures, "AutoReconnect", false));
        }
        return features;
    }
    
    /**
     * A combined "device" string takes priority over separate "manufacture" and "model" keys.
     * "identifier" stands in for a missing "model", and "imei" for a missing "deviceID". peerId
     * stays null, so most peers are not connectable until setPeerId is called.
     */
    public PeerDevice(JSONObject json) {
        this.ipAddress = ContactLabels.getString(json, "ipAddress");
        this.port = ContactLabels.getInt(json, "port", -1);
        String deviceString = ContactLabels.getString(json, "device");
        if (deviceString != null) {
            // On this path the manufacturer skips normalizeManufacturer, so "unknown" and
            // underscores are kept.
            String[] mm = splitManufacturerModel(deviceString);
            this.manufacture = mm[0];
            this.model = mm[1];
        } else {
            this.manufacture = normalizeManufacturer(ContactLabels.getString(json, "manufacture"));
            this.model = ContactLabels.getString(json, "model");
            if (this.model == null) {
                this.model = ContactLabels.getString(json, "identifier");
            }
        }
        
        this.deviceId = ContactLabels.getString(json, "deviceID");
        if (this.deviceId == null) {
            this.deviceId = ContactLabels.getString(json, "imei");
        }
        this.uuid = ContactLabels.getString(json, "uuid");
        this.osName = ContactLabels.getString(json, "os");
        this.osVersion = ContactLabels.getString(json, "os.version");
        this.transportType = ContactLabels.getString(json, "transportType");
        this.transportVersion = ContactLabels.getInt(json, "transportVersion", 0);
        this.publicKey = parsePublicKey(json, "publicKey");
        this.allJoynSupported = ContactLabels.getBoolean(json, "AllJoynSupported", false);
        this.advertised = 1;
        this.peerId = null;
        this.iconIndex = ContactLabels.getInt(json, "iconIndex", -1);
        this.profileName = ContactLabels.getString(json, "profileName");
        // This has to run after manufacture and model are set, because getProfileName derives the
        // name from them.
        if (this.profileName == null) {
            this.profileName = getProfileName();
        }
        this.usbMode = ContactLabels.getInt(json, "usbMode", -1);
        this.supportedFeaturesJson = ContactLabels.getJsonObject(json, "SupportedFeature");
        // If parsing throws, the stack trace is printed and the map keeps its empty initial value.
        try {
            this.supportedFeatures = parseSupportedFeatures(supportedFeaturesJson);
        } catch(Exception e) {
            e.printStackTrace();
        }
        this.wifiDirectName = ContactLabels.getString(json, "wifiDirectName");
        this.wifiDirectAddress = ContactLabels.getString(json, "wifiDirectId");
        this.wifiDirectGroupOwner = ContactLabels.getBoolean(json, "wifiDirectGroupOwner", false);
    }
    
    private PeerDevice(Parcel inParcel) {
        this.manufacture = inParcel.readString();
        this.model = inParcel.readString();
        this.uuid = inParcel.readString();
        this.peerId = inParcel.readString();
        this.ipAddress = inParcel.readString();
        // Undoes the "0" marker written for a null IP, so a real IP stored as "0" also comes back
        // as null.
        this.ipAddress = ipAddress.equals("0") ? null : ipAddress;
        this.port = inParcel.readInt();
        this.deviceId = inParcel.readString();
        this.hardwareId = inParcel.readString();
        this.osName = inParcel.readString();
        this.osVersion = inParcel.readString();
        this.transportType = inParcel.readString();
        this.transportVersion = inParcel.readInt();
        this.allJoynSupported = inParcel.readInt() == 1;
        this.advertised = inParcel.readInt();
        this.fullVersionFlag = inParcel.readString();
        this.extraInfo = inParcel.readString();
        this.localUuid = inParcel.readString();
        this.iconIndex = inParcel.readInt();
        this.profileName = inParcel.readString();
        this.usbMode = inParcel.readInt();
        
        // If the stored features string is not valid JSON, supportedFeaturesJson stays null.
        String featuresString = inParcel.readString();
        try {
            this.supportedFeaturesJson = featuresString == null ? null : new JSONObject(featuresString);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        
        this.wifiDirectName = inParcel.readString();
        this.wifiDirectAddress = inParcel.readString();
        this.wifiDirectGroupOwner = inParcel.readInt() == 1;
        this.wifiDirectStatus = inParcel.readInt();
    }
    
    /**
     * Follows the same prefix rule as getDisplayName, with the uuid added. When the prefix is
     * dropped, the result starts with "- ": for example, "- Pixel (u1)", which sanitizes to
     * "_Pixel_u1".
     */
    public String getDisplayNameWithDetails(boolean sanitize) {
        String upperModel = (model == null) ? "" : model.toUpperCase(Locale.UK);
        String upperMan = (manufacture == null) ? "" : manufacture.toUpperCase(Locale.UK);
        String nameStr = String.format("%s - %s (%s)", !upperModel.contains(upperMan) ? upperMan : "", model, uuid).trim();
        if (sanitize)
            return sanitize(nameStr);
        return nameStr;
    }
    
    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }
    
    public void setWifiDirectGroupOwner(boolean owner) {
        this.wifiDirectGroupOwner = owner;
    }
    
    public void setIconIndex(int iconIndex) {
        this.iconIndex = iconIndex;
    }
    
    public void setTransportVersion(int transportVersion) {
        this.transportVersion = transportVersion;
    }
    
    public void setWifiDirectId(String wifiDirectAddress) {
        this.wifiDirectAddress = wifiDirectAddress;
    }
    
    public void setWifiDirectStatus(int status) {
        this.wifiDirectStatus = status;
    }
    
    public void setPort(int port) {
        this.port = port;
    }
    
    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }
    
    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }
    
    public void setIpAddress(String i) {
        this.ipAddress = i;
    }
    
    public String getPeerId() {
        return peerId;
    }
    
    /**
     * The manufacturer is trimmed, so a blank one gives the model alone, which may be null. For
     * example, "Xiaomi" and "Redmi 5" give "XIAOMI - Redmi 5", while "Google" and "Google Pixel"
     * give "Google Pixel".
     */
    public String getCombinedName() {
        String upperModel = model == null ? "" : model.toUpperCase(Locale.UK);
        String upperMan = manufacture == null ? "" : manufacture.toUpperCase(Locale.UK).trim();
        return upperMan.length() != 0 && !upperModel.contains(upperMan)
                ? String.format("%s - %s", upperMan, model) // <MANUFACTURE> - <MODEL>
                : model;
    }
    
    /**
     * The IMEI list is loaded once. SIM 0 goes through initImei, so a deviceId already known, such
     * as one read from JSON, wins over the local IMEI. SIM 1 needs at least two entries; any other
     * index gives null.
     */
    public String getImei(int simNumber) {
        if (imeiNumbers == null) {
            imeiNumbers = JioSwitchApplication.getDeviceImeis();
        }
        switch (simNumber) {
            case 0:
                return initImei(imeiNumbers);
            case 1:
                return (imeiNumbers.length > 1)
                        ? imeiNumbers[1]
                        : null;
            default:
                return null;
        }
    }
    
    /**
     * Only the exact lowercase "unknown" maps to null. Underscores become spaces, so
     * "LG_Electronics" becomes "LG Electronics".
     */
    private String normalizeManufacturer(String manufacturer) {
        if (manufacturer == null) {
            return null;
        }
        
        if (manufacturer.equals("unknown")) {
            return null;
        }
        
        return manufacturer.replaceAll("[_]", " ");
    }
    
    /**
     * Fills deviceId from the first IMEI only when it is still null, and keeps that value for
     * later calls.
     */
    public String initImei(String[] imeis) {
        if (deviceId == null) {
            deviceId = imeis[0];
        }
        return deviceId;
    }
    public String getIpAddress() {
        return ipAddress;
    }
    
    /**
     * The second IMEI is added only when non-empty. getImei(0) may set deviceId as a side effect,
     * and on a JSON error the fields added so far are still serialized.
     */
    public String toHeaderString() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("ModelName", getCombinedName());
            jObj.put("OS", osName);
            jObj.put("OSVersion", osVersion);
            jObj.put("IMEINo", getImei(0));
            if (!TextUtils.isEmpty(getImei(1))) {
                jObj.put("IMEINo2", getImei(1));
            }
        } catch (JSONException e) {
            logger.error("JioPeerDevice", "toHeaderString() " + e.toString());
        }
        return jObj.toString();
    }
    
    public String getWifiDirectNameValue() {
        return wifiDirectName;
    }
    
    /**
     * Any status outside the five WifiP2pDevice constants is shown as "Unknown".
     */
    public String getWifiDirectStatusText() {
        switch (wifiDirectStatus) {
            case WifiP2pDevice.CONNECTED:
                return "Connected";
            case WifiP2pDevice.INVITED:
                return "Invited";
            case WifiP2pDevice.FAILED:
                return "Failed";
            case WifiP2pDevice.AVAILABLE:
                return "Available";
            case WifiP2pDevice.UNAVAILABLE:
                return "Unavailable";
        }
        return "Unknown";
    }
    
    public boolean isAdvertised() {
        return advertised >= 1;
    }
}
