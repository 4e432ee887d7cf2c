/*
 * Moves the device's saved wifi networks from one device to another through the replication
 * client. On the sending side, countItems loads the networks from WifiManager into configurations
 * and reports the count. transfer then packs each network into a JSON object of setting.wifi.*
 * keys, wraps it in WifiSettings and hands it to JioReplicationClient.replicate, reporting
 * progress after each one. On the receiving side, onObjectReceived turns each WifiSettings back
 * into a WifiConfiguration and adds it through WifiManager. transferStatus is shared by
 * cancelTransfer, isCancelled and transfer: 3 stops the send loop and 4 records a failure.
 * countItems has to run before transfer, because transfer iterates the list that countItems fills.
 */
package com.zenlerio.jio.jiocore.media;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.model.JioTransferObject;
import com.zenlerio.jio.jiocore.model.WifiSettings;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WifiSettingsTransfer extends DataManager {
    private static final transient FileLogger logger = FileLogger.getInstance();

    /**
     * Filled by countItems from WifiManager.getConfiguredNetworks and read by transfer; it is null
     * until countItems has succeeded. Being transient, it is skipped by Java serialization.
     */
    public transient ArrayList<WifiConfiguration> configurations;
    
    /**
     * The one data type handled here, the same 10 that getDataType returns and every listener call
     * passes.
     */
    private static final int[] typeIds = { 10 };

    @Override
    public int getDataType() {
	return 10;
    }

    @Override
    public int[] getDataTypes() {
        return typeIds;
    }

    @Override
    public String getName2() {
	return "Settings";
    }

    @Override
    public int getOrder() {
	return 1;
    }

    @Override
    public String[] getPermissions() {
	return null;
    }

    @Override
    public void cancelTransfer() {
	logger.info("JioSettingManager", "CANCEL TRANSFER");
	// 3 marks a cancelled transfer
	transferStatus = 3;
    }

    @Override
    public void resetTransfer() {
	// Clears the counters only; itemsTotal, bytesTotal and transferStatus keep their values.
	logger.debug("JioSettingManager", "RESET TRANSFER was mClassItemsTransferred=" + itemsTransferred + ", mBytesTransferred=" + bytesTransferred);
	itemsTransferred = 0;
	bytesTransferred = 0L;
	itemsProcessed = 0;
    }

    @Override
    public void transfer() {
	JioReplicationClient jrc = JioReplicationClient.getInstance();

	 // Status and the sent count restart at zero, so a 3 or 4 left by an earlier run neither stops
	 // nor marks this one.
	 transferStatus = 0;
	 itemsTransferred = 0;
	
	 try {
	     // If countItems has not filled configurations, the loop cannot start; the resulting
	     // exception is caught below and the status becomes 4.
	     for (WifiConfiguration wifiConfig : this.configurations) {
		 // Cancellation is checked once per network, before it is packed, so a replicate call
		 // already under way finishes first. The return still passes through the finally block.
		 if (isCancelled()) {
		     return;
		 }
		 boolean success = false;
		 try {
		     JSONObject jsonObj = new JSONObject();

		     jsonObj.put("setting.wifi.networkid", wifiConfig.networkId);
		     jsonObj.put("setting.wifi.ssid", wifiConfig.SSID);
		     jsonObj.put("setting.wifi.bssid", wifiConfig.BSSID);
		     jsonObj.put("setting.wifi.hiddenssid", wifiConfig.hiddenSSID);
		     // Each BitSet goes out as its toString text, such as {0, 2}; the receiver reads these
		     // values through the WifiSettings getters.
		     jsonObj.put("setting.wifi.allowed.authalgorithms", wifiConfig.allowedAuthAlgorithms.toString());
		     jsonObj.put("setting.wifi.allowed.groupciphers", wifiConfig.allowedGroupCiphers.toString());
		     jsonObj.put("setting.wifi.allowed.keymanagment", wifiConfig.allowedKeyManagement.toString());
		     jsonObj.put("setting.wifi.allowed.pairwiseciphers", wifiConfig.allowedPairwiseCiphers.toString());
		     jsonObj.put("setting.wifi.allowed.protocols", wifiConfig.allowedProtocols.toString());
		     jsonObj.put("setting.wifi.presharedkeys", wifiConfig.preSharedKey);
		     jsonObj.put("setting.wifi.priority", wifiConfig.priority);
		     jsonObj.put("setting.wifi.status", wifiConfig.status);
		     jsonObj.put("setting.wifi.wep.keyindex", wifiConfig.wepTxKeyIndex);

		     JSONArray arr = new JSONArray();
		     String[] wepKeys = wifiConfig.wepKeys;
		     // Slots are copied in order, empty ones included, so each key keeps its index;
		     // applyWifiConfiguration skips the null entries.
		     for (int i = 0; i < wepKeys.length; i++) {
			 arr.put(wepKeys[i]);
		     }

		     jsonObj.put("setting.wifi.wep.keys", arr);

		     WifiSettings jobj = new WifiSettings(jsonObj);
		     success = jrc.replicate(jobj);
		 }
		 catch (Exception e) {
		     // A failure on one network marks the whole transfer with 4, but the loop goes on with
		     // the next network. success stays false, so the count does not grow.
		     logger.error("JioSettingManager", "problem replicating wifiConfiguration: " + wifiConfig);
		     // 4 marks a failed transfer
		     transferStatus = 4;
		 }

		 if (success) {
		     itemsTransferred++; 
		 }
		 
		 // Progress is reported after every network, failed or not, with the running success
		 // count: three networks where the second fails report 1, 1, 2.
		 listener.transferClassItemProgress(10, itemsTransferred);
	     }
	 }
	 catch (Exception e) {
	     logger.error("JioSettingManager", "problem replicating settings: " + e.toString());
	     transferStatus = 4;
	 }
	 finally {
	     // Runs on normal end, on cancel and on error alike, so the listener receives whatever
	     // status was set last.
	     listener.transferCompleteForDataClass(10, transferStatus);
	 }
    }

    @Override
    public String getSummary() {
	// Builds one line such as [Settings: items processed: 2, items transferred: 2/3, bytes
	// transferred: 0/0].
	StringBuilder sb = new StringBuilder();
	sb.append("[");
	sb.append("Settings: ");
	sb.append("items processed: ").append(itemsProcessed);
	sb.append(", items transferred: ").append(itemsTransferred).append("/").append(itemsTotal);
	sb.append(", bytes transferred: ").append(bytesTransferred).append("/").append(bytesTotal);
	sb.append("]");

	return sb.toString();
    }

    /**
     * Creates the blank configuration that applyWifiConfiguration fills; it is protected so a
     * subclass can supply its own instance.
     */
    protected WifiConfiguration createWifiConfiguration(){
	return new WifiConfiguration();
    }

    /**
     * Returns true once the transfer has been cancelled.
     */
    protected boolean isCancelled() {
	if (transferStatus == 3) {
	    return true;
	}
	else {
	    return false;
	}
    }

    /**
     * Does nothing; networks are sent only through transfer.
     */
    @Override
    public void transferUris(DataManager.ProgressListener listener, ArrayList<Uri> uris) {
    }

    @Override
    public void countItems(ProgressListener listener) {
	Context context = JioSwitchApplication.getAppContext();
	try {
	    // The total is cleared first, so it stays 0 when there are no saved networks or the query
	    // throws; when it throws, the listener is not called.
	    itemsTotal = 0;			
	    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
		    Context.WIFI_SERVICE);
	    configurations = (ArrayList<WifiConfiguration>) wifiManager.getConfiguredNetworks();
	    if (configurations != null) {
		itemsTotal = configurations.size();
	    }
	    // Reports the network count with a byte count of 0.
	    listener.onProgress(10, itemsTotal, 0L);
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
    }

    @Override
    public boolean isAvailable() {
	return true;
    }

    /**
     * Synchronized so that objects arriving together are applied one at a time and the counters do
     * not lose increments.
     */
    @Override
    public synchronized void onObjectReceived(JioTransferObject obj) {
	
	// Without the permissions, the object is logged and dropped, and no counter changes.
	if (!arePermissionsGranted()) {
	    logger.error("JioSettingManager", "Permissions are required");
	    return;
	}

	// Adds the received network to the device's wifi configuration.
	applyWifiConfiguration((WifiSettings) obj);
	
	// Both counters advance once for each object that gets past the permission check.
	itemsTransferred++;
	itemsProcessed++;
	logger.debug("JioSettingManager", "handleObjectReceived: mDataManagerInterface=" + this.listener);
	updateUi();
	logger.debug("JioSettingManager", "handleObjectReceived: processed " + itemsProcessed + ", transferred " + itemsTransferred + " of " + itemsTotal);
    }
    
    /**
     * Copies the received fields onto a new WifiConfiguration, then adds it and saves it through
     * WifiManager.
     */
    private void applyWifiConfiguration(WifiSettings wifiSettings) {
	WifiConfiguration conf = createWifiConfiguration();
	
        conf.networkId = wifiSettings.getNetworkId();
        conf.SSID = wifiSettings.getSsid();
        String bssid = wifiSettings.getBssid();
        // A missing BSSID leaves the field at its default.
        if(bssid != null) 
        	conf.BSSID = bssid;
        conf.hiddenSSID = wifiSettings.isHiddenSsid();
        conf.allowedAuthAlgorithms = wifiSettings.getAllowedAuthAlgorithms();
        conf.allowedGroupCiphers = wifiSettings.getAllowedGroupCiphers();
        conf.allowedKeyManagement = wifiSettings.getAllowedKeyManagement();
        conf.allowedPairwiseCiphers = wifiSettings.getAllowedPairwiseCiphers();
        conf.allowedProtocols = wifiSettings.getAllowedProtocols();
        conf.priority = wifiSettings.getPriority();
        // The sender's status is not used; every received network is added as DISABLED.
        conf.status = WifiConfiguration.Status.DISABLED;
        JSONObject json = wifiSettings.getJson();
        // A missing key gives null for the pre-shared key and 0 for the WEP key index.
        conf.preSharedKey = json.optString("setting.wifi.presharedkeys", null);
        conf.wepTxKeyIndex = json.optInt("setting.wifi.wep.keyindex");
        JSONArray wepKeys = json.optJSONArray("setting.wifi.wep.keys");
        if (wepKeys != null) {
            // Copies only as many keys as both arrays hold, so 6 received keys going into a 4-slot
            // array fill slots 0 to 3. Null entries leave their slot as it was.
            for (int i = 0; i < wepKeys.length() && i < conf.wepKeys.length; i++) {
                if (!wepKeys.isNull(i)) {
                    conf.wepKeys[i] = wepKeys.optString(i);
                }
            }
        }

        WifiManager wifiManager = (WifiManager) JioSwitchApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.addNetwork(conf);
        // Saving after addNetwork keeps the added network in the stored configuration.
        wifiManager.saveConfiguration();
    }
}
