/*
 * A process-wide holder of JSON descriptions of transferable data classes and of the local and
 * remote devices. The constructor builds five heavy and three light class entries from their
 * DataManagers, each recording type, order, label, whether it is supported and whether permission
 * is granted. It then builds the local device entry. allClasses holds the same objects, heavy
 * entries first, so indexes 0 to 4 are heavy and 5 to 7 are light. getInstance creates the holder
 * once; newInstance rebuilds it, which checks permissions again.
 */
package com.zenlerio.jio.jiocore;

import com.zenlerio.jio.jiocore.media.DataManager;
import com.zenlerio.jio.jiocore.media.AppManager;
import com.zenlerio.jio.jiocore.media.CalendarManager;
import com.zenlerio.jio.jiocore.media.ContactsTransfer;
import com.zenlerio.jio.jiocore.media.JioAudioManager;
import com.zenlerio.jio.jiocore.media.JioFileManager;
import com.zenlerio.jio.jiocore.media.PhotoTransferManager;
import com.zenlerio.jio.jiocore.media.ReminderTransferManager;
import com.zenlerio.jio.jiocore.media.VideoManager;
import com.zenlerio.jio.jiocore.model.ClassDataObject;
import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.support.FileLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JioClassDefinitions {
    private static final FileLogger logger = FileLogger.getInstance();
    private static JioClassDefinitions instance;
    /**
     * Holds the same JSONObject instances as heavyClasses and lightClasses, so changing an entry
     * through one list changes it in the other.
     */
    public JSONArray allClasses;
    public JSONArray heavyClasses;
    public JSONArray lightClasses;
    public JSONObject localDevice;
    public JSONObject remoteDevice;

    static {
        instance = null;
    }

    private JioClassDefinitions() {
        logger.debug("JioClassDefinitions", "JioClassDefinitions");
        // Order matters: the heavy setup creates allClasses, and the light setup appends to it, so
        // swapping these calls would cause a NullPointerException.
        initHeavyClassDefinitions();
        initLightClassDefinitions();
        initLocalDeviceDefinition();
    }

    /**
     * Only types 3, 5, 8, 9 and 20 return true; every other value, including negatives, returns
     * false.
     */
    public static boolean isPermittedType(int dataType) {
        switch (dataType) {
            case 3:
            case 5:
            case 8:
            case 9:
            case 20:
                return true;
            default:
                return false;
        }
    }

    public static JioClassDefinitions getInstance() {
        logger.debug("JioClassDefinitions", "getInstance: INSTANCE=" + instance);
        if (instance == null) {
            instance = new JioClassDefinitions();
        }
        return instance;
    }

    /**
     * Replaces the shared instance with a freshly built one. Any reference obtained earlier still
     * points to the old object and its old permission flags and remote device.
     */
    public static JioClassDefinitions newInstance() {
        if (instance != null) {
            logger.debug("JioClassDefinitions", "newInstance: existing INSTANCE=" + instance);
            instance = null;
        }
        instance = new JioClassDefinitions();
        logger.debug("JioClassDefinitions", "newInstance: INSTANCE=" + instance);
        return instance;
    }

    private void initHeavyClassDefinitions() {
        logger.debug("JioClassDefinitions", "initLocalClassDefinitions");
        allClasses = new JSONArray();
        this.heavyClasses = new JSONArray();
        // During construction setRemoteDevice has not yet been called on this new object, so this
        // always logs null.
        logger.debug("JioClassDefinitions", "initLocalClassDefinitions: heavy, remote device is " + this.remoteDevice);
        DataManager videoMgr = new VideoManager();
        addHeavyClass(videoMgr, true, videoMgr.arePermissionsGranted());
        DataManager photoMgr = new PhotoTransferManager();
        addHeavyClass(photoMgr, true, photoMgr.arePermissionsGranted());
        DataManager appMgr = new AppManager();
        addHeavyClass(appMgr, true, appMgr.arePermissionsGranted());
        DataManager audioDataManager = new JioAudioManager();
        addHeavyClass(audioDataManager, true, audioDataManager.arePermissionsGranted());
        DataManager filesMgr = new JioFileManager();
        addHeavyClass(filesMgr, true, filesMgr.arePermissionsGranted());
    }

    private void initLightClassDefinitions() {
        logger.debug("JioClassDefinitions", "initLocalClassDefinitions");
        this.lightClasses = new JSONArray();
        logger.debug("JioClassDefinitions", "initLocalClassDefinitions: light, remote device is " + this.remoteDevice);
        DataManager contactsMgr = new ContactsTransfer();
        addLightClass(contactsMgr, true, contactsMgr.arePermissionsGranted());
        DataManager calendarMgr = new CalendarManager();
        addLightClass(calendarMgr, true, calendarMgr.arePermissionsGranted());
        DataManager reminderMgr = new ReminderTransferManager();
        // Reminders are the only class marked as not supported, although their permission state is
        // still recorded.
        addLightClass(reminderMgr, false, reminderMgr.arePermissionsGranted());
    }

    private void initLocalDeviceDefinition() {
        logger.debug("JioClassDefinitions", "initLocalClassDefinitions");
        setLocalDevice(JioReplicationEngine.getLocalDevice());
    }

    private void addLightClass(DataManager mgr, boolean enabled, boolean permitted) {
        // The manager's order is stored under the version key, and every value is stored as a
        // string: for example, type 3 with enabled true becomes "3" and "true".
        JSONObject classDef = buildClassJson(mgr.getDataType(), mgr.getOrder(), mgr.getName2(), enabled, permitted);
        if (classDef != null) {
            this.lightClasses.put(classDef);
            allClasses.put(classDef);
        }
    }

    private void addHeavyClass(DataManager mgr, boolean enabled, boolean permitted) {
        JSONObject classDef = buildClassJson(mgr.getDataType(), mgr.getOrder(), mgr.getName2(), enabled, permitted);
        if (classDef != null) {
            this.heavyClasses.put(classDef);
            allClasses.put(classDef);
        }
    }

    private JSONObject buildClassJson(int dataType, int version, String label, boolean enabled, boolean permitted) {
        JSONObject classDef = null;
        try {
            classDef = new JSONObject();
            classDef.put("class.data.label", label);
            classDef.put("class.data.type", String.valueOf(dataType));
            classDef.put("class.data.version", String.valueOf(version));
            classDef.put("class.data.supported", String.valueOf(enabled));
            classDef.put("class.data.permitted", String.valueOf(permitted));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return classDef;
    }

    public int getClassCount() {
        if (this.allClasses == null) {
            return 0;
        }
        return this.allClasses.length();
    }

    /**
     * Returns null when the list is missing or the index is outside 0 to count-1. With the usual
     * eight entries, index 5 wraps the first light class.
     */
    public ClassDataObject getClassDefinition(int index) {
        ClassDataObject classDef = null;
        if (!(this.allClasses == null || index < 0 || index >= this.allClasses.length())) {
            try {
                classDef = new ClassDataObject(this.allClasses.getJSONObject(index));
            } catch (JSONException e) {
                logger.error("JioClassDefinitions", "problem getting local data class definition for " + index);
            }
        }
        return classDef;
    }

    private void setLocalDevice(PeerDevice localDevice) {
        // Only the first IMEI (index 0) is recorded in the device description.
        this.localDevice = buildDeviceJson(localDevice.getCombinedName(), localDevice.getOsName(), localDevice.getOsVersion(), localDevice.getImei(0), localDevice.getProfileName());
    }

    public void setRemoteDevice(PeerDevice remoteDevice) {
        this.remoteDevice = buildDeviceJson(remoteDevice.getCombinedName(), remoteDevice.getOsName(), remoteDevice.getOsVersion(), remoteDevice.getImei(0), remoteDevice.getProfileName());
    }

    public PeerDevice getRemotePeerDevice() {
        logger.error("JioClassDefinitions", "getRemotePeerDevice: " + this.remoteDevice);
        if (this.remoteDevice == null) {
            return null;
        }
        // Each call builds a new PeerDevice from the stored JSON, so changes made to the returned
        // object do not reach this holder.
        return new PeerDevice(this.remoteDevice);
    }

    /**
     * Builds the key set that PeerDevice is later constructed from: device, os, os.version, imei
     * and profileName.
     */
    private JSONObject buildDeviceJson(String device, String os, String osVersion, String imei, String profileName) {
        JSONObject deviceDef = null;
        try {
            deviceDef = new JSONObject();
            deviceDef.put("device", device);
            deviceDef.put("os", os);
            deviceDef.put("os.version", osVersion);
            deviceDef.put("imei", imei);
            deviceDef.put("profileName", profileName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceDef;
    }
}
