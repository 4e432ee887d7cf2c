/*
 * Collects user actions (notification clicks, offer views, offer activations, installs and offline
 * activations) into one JSON object per kind, and toJson wraps each in an envelope carrying device
 * ids, profile fields and the vId. getActions returns one envelope string per pending kind; after
 * one is sent, removeAction with that string clears the matching kind by its activityType. Offline
 * activations live in a string preference rather than a field, so each logging call reloads and
 * rewrites it. Repeated calls of the other kinds append entries to that kind's array, except
 * notification clicks.
 */
package com.zenlerio.jio.jioswitch.model;

import android.text.TextUtils;

import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.utils.DeviceFingerprint;
import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.support.FileLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserActionLog {
	private static final FileLogger logger = FileLogger.getInstance();

	/**
	 * Filled from the application's device id list in the constructor; destImei2 only when a
	 * second entry exists.
	 */
	protected String destImei;
	protected String destImei2;

	public JSONObject viewAction;
	protected JSONObject installAction;
	private JSONObject offerAction;
	protected JSONObject activationAction;
	private JSONObject notificationAction;
	
	/**
	 * Read when the instance is created; logInstallation re-reads both when it creates the install
	 * object, and later toJson calls use the new values.
	 */
	private String ageGroup = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.age_group", "");
	private String gender = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.gender", "");
	
	/**
	 * Replaces the whole stored activation JSON; the caller passes the merged object.
	 */
	private void saveOfflineActivation(String json) {
		JioSwitchApplication.recordStringPreference("com.zenlerio.jio.jioswitch.SAVE_OFFLINE_ACTIVATION_DATA", json);
	}
	
	/**
	 * Builds the fingerprint JSON the same way as the transfer id: the static counter and seed are
	 * reset, then each field is written with padding chosen from payloadBytes.
	 */
	private String generateVId() {
	  DeviceFingerprint.seedCounter = 7;
	  DeviceFingerprint.baseSeed = 42;
    DeviceFingerprint fingerprint = new DeviceFingerprint() {
      @Override
      public void appendField(StringBuffer buffer, String key, String value) {
        buffer.append(",");
        // E.g. with seedCounter at 7 the first field reads payloadBytes at 147 mod its length, the
        // next at 168 mod it.
        int index = Math.abs(seedCounter++) * 21 % payloadBytes.length;
        int v = 0xFF & payloadBytes[index];
        // Padding by byte value: below 85 none, below 170 a space, otherwise a tab.
        if (v < 256 / 3) {
          buffer.append("");
        } else if (v < 256 * 2 / 3) {
          buffer.append(" ");
        } else {
          buffer.append("\t");
        }
	      int w = 0xFF & digestBytes[2];
	      if ((w & 1) == 1) {
	        buffer.append("\r");
	      }
        buffer.append("\n\"" + key + "\": \"" + value.replace("\"", "\\\"") + "\"");
      }
    };
    String vId = fingerprint.buildFingerprintJson();
    return vId;
	}
	/**
	 * Instance initializers run in textual order before the constructor body, so the vId is built
	 * once per instance, after ageGroup and gender are read.
	 */
	private String vId = generateVId();
	
	public UserActionLog() {
		loadImeis();
	}
	/**
	 * Index 0 is the primary id; a null array leaves both fields null, and a non-null array must
	 * have at least one entry.
	 */
	private void loadImeis() {
		String[] IMEIS = JioSwitchApplication.getDeviceImeis();
		if (IMEIS != null) {
	  	destImei = IMEIS[0];
	  	if (IMEIS.length > 1) destImei2 = IMEIS[1];
		}
	}

	/**
	 * Wraps one action in an envelope whose "userActions" array holds just that action; destIMEI2
	 * is included only when non-empty. A JSONException stops filling but the partial envelope is
	 * still returned.
	 */
	public String toJson(JSONObject item) {
		JSONObject userAction = new JSONObject();
		try {
			if (!TextUtils.isEmpty(destImei2)) userAction.put("destIMEI2", destImei2);
			userAction.put("destIMEI", destImei);
			userAction.put("ageGroup", ageGroup);
			userAction.put("gender", gender);
			userAction.put("destGoogleAdId", JioSwitchApplication.getGoogleAdId());
			userAction.put("destMacId", JioSwitchApplication.getWifiMacAddress());
			userAction.put("vId", vId);
			userAction.put("deviceLifespan", JioSwitchApplication.getDeviceClassification());
			JSONArray actions = new JSONArray();
			actions.put(item);
			userAction.put("userActions", actions);
		} catch (JSONException e) {
			logger.error("UserActionLog", "problem creating json string: " + e.toString());
		}
		return userAction.toString();
	}

	/**
	 * Results come in the order notification, install, view, offer, then the stored offline
	 * activation; kinds with nothing pending are skipped. The offline activation is always parsed
	 * fresh from the preference and replaces the field.
	 */
	public ArrayList<String> getActions() {
		ArrayList<String> actions = new ArrayList<String>(5);
		if (notificationAction != null) actions.add(toJson(notificationAction));
		if (installAction	!= null)	actions.add(toJson(installAction));
		if (viewAction	!= null)		actions.add(toJson(viewAction));
		if (offerAction	!= null)	actions.add(toJson(offerAction));
		
		JSONObject activationAction = loadOfflineActivation();

		if (activationAction != null)	{
			this.activationAction = loadOfflineActivation();
			actions.add(toJson(this.activationAction));			
		}
		logger.info("UserActionLog", "there are " + actions.size() + " actions available");
		return actions;
	}
	/**
	 * Returns null when the preference is unset, empty or not valid JSON.
	 */
	private JSONObject loadOfflineActivation() {
		JSONObject item = null;
		String json = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.SAVE_OFFLINE_ACTIVATION_DATA", null);
		if (!TextUtils.isEmpty(json)) {
			try {
				item = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return item;
	}
	public void logNotificationClick() {
		logger.error("UserActionLog", "recordNotificationClickAction");
		try {
			// Repeated clicks before removal overwrite the timestamp rather than adding entries,
			// so only the latest click is sent.
			if (notificationAction == null) notificationAction = new JSONObject();
			notificationAction.put("activityType", "N");
				notificationAction.put("actionTimestamp", System.currentTimeMillis());
		} catch (JSONException e) {
			logger.error("UserActionLog", "problem adding notification action: " + e.toString());
		}
	}
	public void logOfferView(int appId, int cpvId) {
		try {
			// The first view creates the object with an empty "offersView" array; accumulate then
			// appends each viewed app to that array.
			if (viewAction == null)	{
				viewAction = new JSONObject();
				viewAction.put("activityType", "V");
				viewAction.put("offersView", new JSONArray());
			}
			JSONObject viewedApp = new JSONObject();
			viewedApp.put("appId", appId);
			viewedApp.put("offerId", cpvId);
			viewedApp.put("viewTimestamp", System.currentTimeMillis());
			viewAction.accumulate("offersView", viewedApp);
		} catch (JSONException e) {
			logger.error("UserActionLog", "problem adding view action: " + e.toString());
		}
	}
	public void logOfferActivation(int appId, int cpvId, boolean isInPlayStore) {
		try {
			// storeCd is captured when the first activation of a batch is logged and is not
			// refreshed for later ones.
			if (offerAction == null) {
				offerAction = new JSONObject();
				offerAction.put("storeCd", JioSwitchApplication.getStoreCode());
				offerAction.put("activityType", "A");
				offerAction.put("offersActivation", new JSONArray());
			}
			JSONObject activatedApp = new JSONObject();
			activatedApp.put("isPlayStore", isInPlayStore);
			activatedApp.put("appId", appId);
			activatedApp.put("offerId", cpvId);
			activatedApp.put("activationTimestamp", System.currentTimeMillis());
			offerAction.accumulate("offersActivation", activatedApp);
		} catch (JSONException e) {
			logger.error("UserActionLog", "problem adding activation action: " + e.toString());
		}
	}
	public void logInstallation(int appId, int capid, boolean isInPlayStore) {
		try {
			// Device model, OS and profile fields are read only when the install object is first
			// created; later installs only append to "apps".
			if (installAction == null) {
				installAction = new JSONObject();
				installAction.put("activityType", "I");
				installAction.put("storeCd", JioSwitchApplication.getStoreCode());
				PeerDevice localDevice = JioReplicationEngine.getLocalDevice();
				String deviceName = localDevice.getCombinedName();
				String osName = localDevice.getOsName();
				String osVersion = localDevice.getOsVersion();
				installAction.put("modelName", deviceName);
				installAction.put("OSName", osName);
				installAction.put("OSVersion", osVersion);
				ageGroup = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.age_group", "");
				gender = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.gender", "");
				
				installAction.put("ageGroup", ageGroup);
				installAction.put("gender", gender);
				installAction.put("apps", new JSONArray());
			}
			JSONObject installedApp = new JSONObject();
			installedApp.put("isPlayStore", isInPlayStore);
			installedApp.put("appId", appId);
			installedApp.put("capId", capid);
			installedApp.put("installTimestamp", System.currentTimeMillis());
			installAction.accumulate("apps", installedApp);
		} catch (JSONException e) {
			logger.error("UserActionLog", "problem adding installation action: " + e.toString());
		}
	}

	/**
	 * Reloads the stored object each time, so entries from earlier instances are kept; it appends
	 * the new entry to "activation" and writes the whole object back. E.g. two calls leave a
	 * stored object with two activation entries.
	 */
	public void logOfflineActivation(int appId, int cpvId , String method, boolean isInPlayStore) {
		try {
			activationAction = loadOfflineActivation();
			if (activationAction == null) {
				activationAction = new JSONObject();
				activationAction.put("storeCd", JioSwitchApplication.getStoreCode());
				activationAction.put("activityType", "O");
				activationAction.put("activation", new JSONArray());
			}
			JSONObject activatedApp = new JSONObject();
			activatedApp.put("isPlayStore", isInPlayStore);
			activatedApp.put("capId", cpvId);
			activatedApp.put("appId", appId);
			activatedApp.put("mode", method);
			activatedApp.put("activationTimestamp", System.currentTimeMillis());
			activationAction.accumulate("activation", activatedApp);
			saveOfflineActivation(activationAction.toString());
			
		} catch (JSONException e) {
			logger.error("UserActionLog", "problem adding activation action: " + e.toString());
		}
	}
	
	/**
	 * Expects a string from getActions; the first userActions entry's activityType picks which
	 * pending kind to clear, and "O" also deletes the stored preference. The string must parse and
	 * carry an activityType, since a null type can't be compared.
	 */
	public void removeAction(String json) {
		String type = parseActionType(json);
		logger.debug("UserActionLog", "action type: \"" + type +"\" logged to server");

		if (type.equals("N")) {
			notificationAction = null;
		} else if(type.equals("V")) {
			viewAction = null;
		} else if(type.equals("I")){
			installAction = null;
		} else if(type.equals("A")){
			offerAction = null;
		} else if(type.equals("O")){
			JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.SAVE_OFFLINE_ACTIVATION_DATA");
			activationAction = null;
		}
	}
	/**
	 * Returns null if the JSON lacks a userActions array, its first element or an activityType
	 * string.
	 */
	public String parseActionType(String json){
		String type = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONArray service = jsonObject.getJSONArray("userActions");
			JSONObject serviceJosn = service.getJSONObject(0);
			type = serviceJosn.getString("activityType");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return type;
	}
}
