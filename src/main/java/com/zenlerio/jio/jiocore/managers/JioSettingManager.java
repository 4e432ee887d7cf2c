/*
 * Sends the device's saved WiFi network configurations to the peer device and adds received ones
 * to this device. On the sending side, initItemCountAsync must run first: it loads the configured
 * networks into mWifiConfigurations and reports their count, and start then turns each one into a
 * JSON-backed JioSettingObject and replicates it. On the receiving side, each incoming object is
 * rebuilt into a WifiConfiguration, added through WifiManager and counted until the count reaches
 * mClassItemsTotal. cancel and error change mTransferStatus, and the running loop and the
 * completion callbacks read it.
 */
package com.zenlerio.jio.jiocore.managers;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.objects.JioSettingObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logging;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles transfer of Settings (currently only WiFi network configurations).
 * 
 */
public class JioSettingManager extends JioDataManager {

	private final static String CLASS_LABEL = "Settings";
	private final static int CLASS_TYPE = 10;
	private final static int CLASS_VERSION = 1;

	private final static int[] SUPPORTED_DATA_TYPES = { CLASS_TYPE };
	private static final Logging LOG = Logging.getInstance();

	private final static String TAG = "JioSettingManager";

	/**
	 * Filled by initItemCountAsync and iterated by start; it stays null until the first count
	 * runs.
	 */
	public ArrayList<WifiConfiguration> mWifiConfigurations;
	/**
	 * Counts received objects on this side; completion is reported when it equals
	 * mClassItemsTotal.
	 */
	private int mClassItemsProcessed = 0;
	private int mClassItemsTransferred = 0;
	/**
	 * Only logged and cleared by reset in this class.
	 */
	private long mBytesTransferred = 0;

	@Override
	public int[] getSupportedDataTypes() {
		return SUPPORTED_DATA_TYPES;
	}

	@Override
	public int classType() {
		return CLASS_TYPE;
	}

	@Override
	public int classVersion() {
		return CLASS_VERSION;
	}

	@Override
	public String classLabel() {
		return CLASS_LABEL;
	}

	@Override
	public void initItemCountAsync(DataManagerListener listener) {
		Context context = JioSwitchApplication.getAppContext();
		try {
			// Manually count items
			mClassItemsTotal = 0;

			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// Cached for start, so the networks sent are the ones counted here even if the saved
			// networks change in between.
			mWifiConfigurations = (ArrayList<WifiConfiguration>) wifiManager
					.getConfiguredNetworks();
			if (mWifiConfigurations != null) {
				mClassItemsTotal = mWifiConfigurations.size();
			}

			listener.initialiseClassCount(CLASS_TYPE, mClassItemsTotal);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void start() {

		JioReplicationClient repClient = JioReplicationClient.getInstance();
		mTransferStatus = 0;
		mClassItemsTransferred = 0;
		try {

			// A null list, because the count never ran, throws here; the outer catch then sets
			// status 4 and the finally still reports completion.
			for (WifiConfiguration wifiConfiguration : mWifiConfigurations) {

				// Stop when the transfer has been cancelled
				if (mTransferStatus == 3) {
					return;
				}

				// Stays false if building or replicating this one entry throws, so a bad network
				// is skipped without ending the loop.
				boolean done = false;
				try {
					// Create the JioObject and replicate it.
					JSONObject jsonObject = new JSONObject();

					jsonObject.put(
							"setting.wifi.networkid",
							wifiConfiguration.networkId);
					jsonObject.put(
							"setting.wifi.ssid",
							wifiConfiguration.SSID);
					jsonObject.put(
							"setting.wifi.bssid",
							wifiConfiguration.BSSID);
					jsonObject.put(
							"setting.wifi.hiddenssid",
							wifiConfiguration.hiddenSSID);

					// BitSet.toString gives the set bit indexes, e.g. bits 0 and 2 become "{0,
					// 2}".
					jsonObject
							.put("setting.wifi.allowed.authalgorithms",
									wifiConfiguration.allowedAuthAlgorithms
											.toString());
					jsonObject
							.put("setting.wifi.allowed.groupciphers",
									wifiConfiguration.allowedGroupCiphers
											.toString());
					jsonObject
							.put("setting.wifi.allowed.keymanagment",
									wifiConfiguration.allowedKeyManagement
											.toString());
					jsonObject
							.put("setting.wifi.allowed.pairwiseciphers",
									wifiConfiguration.allowedPairwiseCiphers
											.toString());
					jsonObject
							.put("setting.wifi.allowed.protocols",
									wifiConfiguration.allowedProtocols
											.toString());
					jsonObject
							.put("setting.wifi.presharedkeys",
									wifiConfiguration.preSharedKey);

					jsonObject
							.put("setting.wifi.priority",
									wifiConfiguration.priority);
					jsonObject.put("setting.wifi.status",
							wifiConfiguration.status);
					jsonObject
							.put("setting.wifi.wep.keyindex",
									wifiConfiguration.wepTxKeyIndex);

					// Every slot is copied, including null ones, so each key keeps its array index
					// on the receiving side.
					JSONArray wepKeysJSONArray = new JSONArray();
					String[] wepKeys = wifiConfiguration.wepKeys;
					for (int i = 0; i < wepKeys.length; i++) {
						wepKeysJSONArray.put(wepKeys[i]);
					}
					jsonObject.put("setting.wifi.wep.keys",
							wepKeysJSONArray);

					JioSettingObject jioSetting = new JioSettingObject(
							jsonObject);
					done = replicate(jioSetting);
				} catch (Exception e) {
					LOG.e(TAG,
							"problem replicating wifiConfiguration: "
									+ wifiConfiguration);
				}

				// Update the progress, counting only replicated items
				if (done) {
					mClassItemsTransferred++;
				}
				// Called for every network, even a failed one, so the listener sees the unchanged
				// count after a failure.
				mDataManagerInterface.transferClassProgress(CLASS_TYPE,
						mClassItemsTransferred);
			}

		} catch (Exception e) {
			LOG.e(TAG, "problem replicating settings: "
					+ e.toString());
			mTransferStatus = 4;
		} finally {
			// Notify the backing activity that processing has completed.
			mDataManagerInterface.transferCompleteForDataClass(CLASS_TYPE,
					mTransferStatus);
		}
	}

	@Override
	public void cancel() {
		LOG.i(TAG, "CANCEL TRANSFER");
		mTransferStatus = 3;
	}

	@Override
	public void error() {
		LOG.d(TAG, "ERROR IN TRANSFER");
		mTransferStatus = 4;
	}

	@Override
	public void reset() {
		LOG.d(TAG, "RESET TRANSFER was mClassItemsTransferred="
				+ mClassItemsTransferred + ", mBytesTransferred="
				+ mBytesTransferred);
		mClassItemsTransferred = 0;
		mBytesTransferred = 0;
		mClassItemsProcessed = 0;
	}

	/**
	 * Each received object is saved before the counters move, so a save that throws leaves both
	 * counts unchanged and completion is never reported for this class.
	 */
	@Override
	public void handleObjectReceived(JioTransferObject object) {
		JioSettingObject jioSetting = new JioSettingObject(object.getJson());
		saveSetting(jioSetting);
		mClassItemsTransferred++;
		mDataManagerInterface.transferClassProgress(CLASS_TYPE,
				mClassItemsTransferred);

		// Check to see if the processing has completed.
		mClassItemsProcessed++;
		// Equality is exact: if mClassItemsTotal is never reached, or more items arrive than it
		// says, completion is never sent from here.
		if (mClassItemsProcessed == mClassItemsTotal) {
			// Notify the backing activity that processing has completed.
			mDataManagerInterface.transferCompleteForDataClass(CLASS_TYPE,
					mTransferStatus);
		}

		LOG.i(TAG, "handleObjectReceived() processed "
				+ mClassItemsProcessed + " of " + mClassItemsTotal);
	}

	/**
	 * Saves jioSetting on the device.
	 * 
	 * @param jioSetting
	 *            the jioSetting to save.
	 */
	private void saveSetting(JioSettingObject jioSetting) {
		// Built as a new network, so addNetwork creates an entry instead of changing an existing
		// one.
		WifiConfiguration wifiConfiguration = new WifiConfiguration();
		wifiConfiguration.networkId = jioSetting.getNetworkId();
		wifiConfiguration.SSID = jioSetting.getSsid();

		String bssid = jioSetting.getBssid();
		// BSSID is left at its default when the sender had none.
		if (bssid != null) {
			wifiConfiguration.BSSID = bssid;
		}
		wifiConfiguration.hiddenSSID = jioSetting.isHiddenSsid();
		wifiConfiguration.allowedAuthAlgorithms = jioSetting
				.getAllowedAuthAlgorithms();
		wifiConfiguration.allowedGroupCiphers = jioSetting
				.getAllowedGroupCiphers();
		wifiConfiguration.allowedKeyManagement = jioSetting
				.getAllowedKeyManagement();
		wifiConfiguration.allowedPairwiseCiphers = jioSetting
				.getAllowedPairwiseCiphers();
		wifiConfiguration.allowedProtocols = jioSetting
				.getAllowedProtocols();
		wifiConfiguration.priority = jioSetting.getPriority();
		// Forced to DISABLED whatever status was sent, so the added network is not enabled by this
		// step.
		wifiConfiguration.status = WifiConfiguration.Status.DISABLED;

		JSONObject json = jioSetting.getJson();
		// Read straight from the JSON; a missing key gives null, and a missing key index gives
		// optInt's default of 0.
		wifiConfiguration.preSharedKey = json.optString(
				"setting.wifi.presharedkeys", null);
		wifiConfiguration.wepTxKeyIndex = json
				.optInt("setting.wifi.wep.keyindex");
		JSONArray wepKeysJSONArray = json.optJSONArray("setting.wifi.wep.keys");
		if (wepKeysJSONArray != null) {
			// Bounded by both lengths, so extra sent keys are dropped and missing ones leave the
			// default slots alone.
			for (int i = 0; i < wepKeysJSONArray.length()
					&& i < wifiConfiguration.wepKeys.length; i++) {
				if (!wepKeysJSONArray.isNull(i)) {
					wifiConfiguration.wepKeys[i] = wepKeysJSONArray.optString(i);
				}
			}
		}

		WifiManager wifiManager = (WifiManager) JioSwitchApplication
				.getAppContext().getSystemService(Context.WIFI_SERVICE);
		// The added network is only persisted by the saveConfiguration call that follows.
		wifiManager.addNetwork(wifiConfiguration);
		wifiManager.saveConfiguration();
	}
}
