/*
 * Keeps the device joined to a box Wi-Fi network whose SSID is stored as a preference, and reports
 * the result to a single ConnectionListener. enable() registers a broadcast receiver and then, on
 * a worker thread, turns off the hotspot and turns Wi-Fi on. The receiver starts scans when the
 * adapter comes up and checks each batch of scan results for the box SSID, rescanning for up to 30
 * seconds. When the SSID is found, connectToNetwork() finds or adds a saved configuration and
 * enables it, and waitForNetworkConnection() polls testConnection() until the link is up. The
 * result is cached in boxWifiConnected, which the main-thread receiver and several worker threads
 * all write. disable() and cleanup() stop the polling thread, release the Wi-Fi lock, unregister
 * the receiver and forget other saved box networks.
 */
package com.zenlerio.jio.jioswitch.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.model.NetworkStatus;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.network.NetworkManager;
import com.zenlerio.jio.jiocore.support.network.NetworkRequest;
import com.zenlerio.jio.jiocore.support.network.NetworkResponse;

import java.util.List;

public class BoxNetworkController {

	private static final FileLogger log = FileLogger.getInstance();

	/**
	 * Created eagerly when the class loads, so the constructor runs at that moment and the
	 * application context must already be available.
	 */
	private static final BoxNetworkController instance = new BoxNetworkController();

	private final NetworkManager requestManager = NetworkManager.getInstance();

	/**
	 * Both system services are fetched once in the constructor from the application context, so
	 * they are not tied to any activity.
	 */
	private WifiManager wifiManager = null;
	private ConnectivityManager connectivityManager = null;
	/**
	 * Cached adapter state. It is written by the receiver on state and scan broadcasts and by the
	 * enable thread while it waits for Wi-Fi to come up.
	 */
	private boolean wifiEnabled;
	/**
	 * The two filters are registered separately against the same receiver object, so one receiver
	 * handles both actions.
	 */
	private final IntentFilter stateChangeFilter = new IntentFilter(
			WifiManager.NETWORK_STATE_CHANGED_ACTION);
	private final IntentFilter scanResultsFilter = new IntentFilter(
			WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

	/**
	 * Id of the saved WifiConfiguration used for the box, or -1 when none is known.
	 * connectToNetwork() sets it and disable() resets it.
	 */
	private int networkId;

	private BoxNetworkController() {
		Context context = JioSwitchApplication.getAppContext();

		this.wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		this.connectivityManager = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * The preferred SSID is read once here and captured by the receiver, so a later change to the
	 * preference only takes effect on the next registration.
	 */
	private void registerWifiReceiver() {
		String strPrefBoxSSID = JioSwitchApplication.getStringPreference(
				"com.zenlerio.jio.jioswitch.preferred_box_ssid", null);
		log.debug("BoxNetworkController", "initWifiBroadcastReceiver: preferredSSID=" + strPrefBoxSSID);
		// With no preferred SSID there is nothing to scan for, so the listener is told the box is
		// not connected and no receiver is registered.
		if (strPrefBoxSSID == null) {
			boxWifiConnected = false;
			notifyListener();
			log.debug("BoxNetworkController", "initWifiBroadcastReceiver: THERE IS NO PREFERRED SSID");
			return;
		}

		// Any earlier receiver is dropped first so that broadcasts are not handled twice.
		// Unregistering one that is no longer registered throws, which is why the exception is
		// swallowed.
		if (wifiReceiver != null) {
			try {
				JioSwitchApplication.getAppContext().unregisterReceiver(wifiReceiver);
			} catch (Exception e) {
				// Suppress
			}
		}
		wifiReceiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();

				if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					// The state checked here is the status of the WiFi adapter,
					// not the status of the network/connection
					int wifiState = wifiManager.getWifiState();
					log.debug("BoxNetworkController", "mWifiBroadcastReceiver.onReceive: broadcast receiver: got NETWORK_STATE_CHANGED_ACTION state="
									+ wifiState);
					// The scan start time recorded here is the base for the SCAN_TIMEOUT check
					// when scan results arrive.
					if (wifiState == WifiManager.WIFI_STATE_ENABLED
							|| wifiState == WifiManager.WIFI_STATE_ENABLING) {
						// Wifi is enabled so start scan for SSID we need to
						// connect to
						scanStartTime = System.currentTimeMillis();
						wifiManager.startScan();
						wifiEnabled = true;
						log.debug("BoxNetworkController", "mWifiBroadcastReceiver.onReceive: broadcast receiver: wifi is available, state="
										+ (wifiState == WifiManager.WIFI_STATE_ENABLED ? "ENABLED"
												: "ENABLING")
										+ ", scanning started");
					} else {
						wifiEnabled = false;
					}
				} else if (action
						.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
					log.debug("BoxNetworkController", "mWifiBroadcastReceiver.onReceive: broadcast receiver: got SCAN_RESULTS_AVAILABLE_ACTION");
					// The adapter state is re-read because a scan result can arrive without a
					// preceding state-change broadcast.
					wifiEnabled = wifiManager.isWifiEnabled();
					log.debug("BoxNetworkController", "mWifiBroadcastReceiver.onReceive: broadcast receiver: got SCAN_RESULTS_AVAILABLE_ACTION mWifiEnabled? "
									+ wifiEnabled);

					boolean foundIt = false;

					List<ScanResult> scanResults = wifiManager.getScanResults();
					// Check that scan results contains network we are looking
					// for
					for (ScanResult scanResult : scanResults) {
						// ssidMatches() also returns true for any SSID that fits the box pattern,
						// so foundIt can be set by a different box network. Even then, the
						// connection attempt below uses the preferred SSID.
						if (ssidMatches(scanResult.SSID, strPrefBoxSSID)) {
							foundIt = true;
							break;
						}
					}

					log.debug("BoxNetworkController", "mWifiBroadcastReceiver.onReceive: broadcast receiver: have we got the network we want ("
									+ strPrefBoxSSID
									+ ") ? "
									+ (foundIt ? "YES" : "NO"));

					if (foundIt) {
						// cleanup() unregisters this receiver before connecting, so no further
						// scan rounds start. It also interrupts any earlier wait thread and
						// releases the Wi-Fi lock.
						cleanup();
						connectToNetwork(strPrefBoxSSID);
					} else {
						// Elapsed time is in seconds as a float. For example, a scan started 12500
						// ms ago gives 12.5, which is under 30, so scanning continues; at 31.0 the
						// timeout branch runs.
						float elapsedScanTime = (System.currentTimeMillis() - scanStartTime) / 1000.0F;
						log.debug("BoxNetworkController", "mWifiBroadcastReceiver.onReceive: elapsedScanTime="
										+ elapsedScanTime
										+ ", SCAN_TIMEOUT=" + SCAN_TIMEOUT);
						if (elapsedScanTime < SCAN_TIMEOUT) {
							// Need to keep scanning
							Runnable scanRunnable = new Runnable() {
								public void run() {
									// Invoke WifiManager scan function to
									// request scan result.
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
									}
									log.debug("BoxNetworkController", "mWifiBroadcastReceiver.onReceive: start scanning again");
									wifiManager.startScan();
								}
							};
							Thread scanThread = new Thread(scanRunnable);
							scanThread.start();
						} else {
							// On timeout the listener learns that the box is not connected, and
							// the receiver is removed so that scanning stops.
							boxWifiConnected = false;
							notifyListener();
							cleanup();
							log.error("BoxNetworkController", "mWifiBroadcastReceiver.onReceive: TIMEOUT after "
											+ elapsedScanTime
											+ "sec, scanning will stop");
						}
					}
				}
			}
		};

		Context context = JioSwitchApplication.getAppContext();
		// Registering for NETWORK_STATE_CHANGED usually delivers a sticky broadcast at once, which
		// starts the first scan if Wi-Fi is already on.
		context.registerReceiver(wifiReceiver, stateChangeFilter);
		context.registerReceiver(wifiReceiver, scanResultsFilter);
		wifiReceiverRegistered = true;
	}

	/**
	 * Forgets saved box networks other than the preferred one, so the device does not roam onto
	 * another box. The work runs on a worker thread and returns before any removal happens.
	 */
	private void removeBoxNetworks() {
		final String preferredSsid = JioSwitchApplication.getStringPreference(
				"com.zenlerio.jio.jioswitch.preferred_box_ssid", null);

		log.debug("BoxNetworkController", "removeBoxNetworkConnections: preferredSSID=" + preferredSsid);
		Runnable connectRunnable = new Runnable() {
			public void run() {
				List<WifiConfiguration> configuredNetworks = wifiManager
						.getConfiguredNetworks();
				// A null list means there is nothing to inspect, so the thread just ends.
				if (configuredNetworks == null) {
					log.debug("BoxNetworkController", "removeBoxNetworks: no configured networks");
					return;
				}

				for (WifiConfiguration wifiConfig : configuredNetworks) {
					// The preferred SSID is stored without quotes while saved configurations keep
					// them, so the quotes are stripped before comparing.
					if (preferredSsid != null && wifiConfig.SSID != null
							&& preferredSsid.equals(wifiConfig.SSID.replace("\"", ""))) {
						continue;
					}

					// Only SSIDs that match the box pattern are removed; ordinary saved networks
					// are left alone.
					if (isBoxNetwork(wifiConfig.SSID)) {
						log.debug("BoxNetworkController", "removeBoxNetworks: " + wifiConfig.SSID + " / "
										+ wifiConfig.networkId);
						boolean removed = wifiManager
								.removeNetwork(wifiConfig.networkId);
						log.error("BoxNetworkController",
								"removeBoxNetworks: " + wifiConfig.SSID
										+ " was removed? "
										+ (removed ? "YES" : "NO"));
					}
				}
			}
		};

		Thread connectThread = new Thread(connectRunnable);
		connectThread.start();
	}

	/**
	 * Delivers the cached boxWifiConnected value on whichever thread calls this: the receiver's
	 * main thread or one of the worker threads.
	 */
	private void notifyListener() {
		log.debug("BoxNetworkController", "signalListener: mListener=" + this.listener + ", mBoxWifiConnected="
						+ boxWifiConnected);
		if (this.listener != null) {
			this.listener.onConnectionChanged(boxWifiConnected);
		}
	}

	/**
	 * Compared against elapsed seconds computed as a float in the scan-results branch.
	 */
	private static final int SCAN_TIMEOUT = 30; // 30 seconds
	private long scanStartTime;
	private boolean boxWifiConnected;
	private BroadcastReceiver wifiReceiver;
	private boolean wifiReceiverRegistered;

	/**
	 * The lock is taken only while connected to the box; cleanup() releases it.
	 */
	private void acquireWifiLock() {
		log.debug("BoxNetworkController", "acquireWifiLock: mBoxWifiConnected? " + boxWifiConnected);

		if (boxWifiConnected) {
			JioSwitchApplication.acquireWifiLock();
		}
	}

	/**
	 * Last snapshot seen by checkConnectionStatus(); it is null until the first check.
	 */
	private NetworkStatus currentNetworkStatus;
	/**
	 * Builds a NetworkStatus from the active network. When that reports not connected, the name is
	 * filled in from the Wi-Fi connection info. boxWifiConnected and the preferred SSID change
	 * only when the new status differs from the cached one; otherwise the value set elsewhere
	 * stands.
	 */
	private void checkConnectionStatus() {
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		log.debug("BoxNetworkController", "checkConnectionStatus: netInfo: " + netInfo);

		NetworkStatus netStatus = new NetworkStatus(netInfo);
		if (netStatus.isNotConnected()) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			log.debug("BoxNetworkController", "checkConnectionStatus: wifiInfo: " + wifiInfo);
			netStatus.setNetworkName(wifiInfo.getSSID());
		}

		log.debug("BoxNetworkController", "checkConnectionStatus: network update: "
				+ netStatus + ", mCurrentNetworkStatus: "
				+ currentNetworkStatus);

		if (netStatus.isDifferentFrom(currentNetworkStatus)) {
			currentNetworkStatus = netStatus;
			log.debug("BoxNetworkController",
					"checkConnectionStatus: connected? "
							+ netStatus.isConnected()
							+ ", mBoxWifiConnected? "
							+ netStatus.isBoxConnected());

			// Both conditions must hold: a network that is connected but not a box, or a box that
			// is still connecting, counts as not connected.
			boxWifiConnected = netStatus.isConnected()
					&& netStatus.isBoxConnected();
			// the box joined last is the one that enable() looks for next time
			if (boxWifiConnected) {
				// Stored without quotes, in the same form used by ssidMatches() and
				// testConnection().
				JioSwitchApplication.recordStringPreference("com.zenlerio.jio.jioswitch.preferred_box_ssid",
						netStatus.getNetworkName().replace("\"", ""));
			}
		}
	}

	public static BoxNetworkController getInstance() {
		return instance;
	}
	/**
	 * Kept across testConnection() calls so that a DISCONNECTED state arriving right after a
	 * handshake state can be recognised as a failed authentication.
	 */
	private SupplicantState lastSupplicantState;

	/**
	 * True only while the last seen supplicant state is one of the two WPA handshake phases.
	 */
	private boolean isAuthenticating() {
		return this.lastSupplicantState != null
				&& (this.lastSupplicantState
						.equals(SupplicantState.FOUR_WAY_HANDSHAKE) || this.lastSupplicantState
						.equals(SupplicantState.GROUP_HANDSHAKE));
	}

	/**
	 * The receiver is registered synchronously before the worker starts, so the state broadcasts
	 * caused by turning Wi-Fi on are already caught. The worker turns the hotspot off before
	 * touching Wi-Fi. A failure there is only logged, and enabling continues.
	 */
	public void enable() {
		registerWifiReceiver();
		log.debug("BoxNetworkController", "enable");
		Runnable connectRunnable = new Runnable() {

			public void run() {
				try {
					HotspotNetworkController hotspotController = HotspotNetworkController.getInstance();
					if (hotspotController.isHotspotEnabled()) {
						log.debug("BoxNetworkController", "enable: need to turn off wifi hotspot");
						hotspotController.disable();
					}

					// The hotspot state is queried again only to log whether the disable took
					// effect.
					log.debug("BoxNetworkController", "enable: wifi hotspot is "
									+ (hotspotController.isHotspotEnabled() ? "NOT "
											: "") + "disabled");
				} catch (AppException e) {
					log.error("BoxNetworkController", "PROBLEM disabling hotspot: " + e.toString());
				}

				long enableStart = System.currentTimeMillis();

				wifiEnabled = wifiManager.isWifiEnabled();
				log.debug("BoxNetworkController", "enable: wifi is "
						+ (wifiEnabled ? "" : "NOT ") + "enabled");

				if (!wifiEnabled) {
					// Forcing wifi disable first will mean we can keep
					// checking wifiEnable in order to wait for a real response
					wifiManager.setWifiEnabled(false);
					log.debug("BoxNetworkController", "enable: turn it off first, to force correct status");
					wifiEnabled = wifiManager.isWifiEnabled();
					log.debug("BoxNetworkController", "enable: mWifiEnabled now? " + wifiEnabled);
					int i = 0;
					// At most ten attempts are made, each a 2-second sleep followed by an enable
					// request and a re-read. i goes from 0 to 9 before i++ < 10 fails, so the
					// thread gives up after about 20 seconds.
					while (!wifiEnabled && i++ < 10) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
						}
						wifiManager.setWifiEnabled(true);
						wifiEnabled = wifiManager.isWifiEnabled();
						log.debug("BoxNetworkController", "enable: after "
										+ (System.currentTimeMillis() - enableStart)
										/ 1000.0f + "sec is wifi enabled? "
										+ wifiEnabled);
					}
				}
			}
		};

		Thread enableThread = new Thread(connectRunnable);
		enableThread.start();
	}

	/**
	 * Passing a null target means only the box SSID pattern decides the result.
	 */
	public static boolean isBoxNetwork(String ssid) {
		return ssidMatches(ssid, null);
	}

	/**
	 * Stops everything first via cleanup(). A disconnect is requested only when the cache says the
	 * box is connected; otherwise the result defaults to true. If disconnect() returns false, the
	 * cached flag stays true. The listener is not notified here.
	 */
	public boolean disable() {
		cleanup();
				
		boolean disconnected = true;
		log.error("BoxNetworkController", "disable: mBoxWifiConnected? "
				+ boxWifiConnected);
		if (boxWifiConnected) {
			// Disconnect from the box network
			log.error("BoxNetworkController", "disable: Wifi is ENABLED");
			disconnected = wifiManager.disconnect();
		}
		log.error("BoxNetworkController",
				"disable: Wifi connection to box is now disconnected? "
						+ (disconnected ? "YES" : "NO"));

		// Runs asynchronously, so saved box networks may still exist when this method returns.
		removeBoxNetworks();

		networkId = -1;

		// Make sure cached state is updated
		boxWifiConnected = !disconnected;
		
		return disconnected;
	}

	/**
	 * Must be called on non-UI thread
	 */
	private boolean testConnection(String ssid) throws AppException {
		// Returns true when the current connection is to the given SSID and the active network
		// reports connected. The SSID is checked first through the active NetworkInfo and then, if
		// that gives no SSID, through the Wi-Fi connection info. On API 23+ a confirmed connection
		// also binds the process to a Wi-Fi network.
		log.debug("BoxNetworkController", "testConnection(" + ssid + ")");

		if (ssid == null) {
			throw new AppException("SSID cannot be null");
		}

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int wifiNwId = wifiInfo.getNetworkId();
		// A network id of -1 from WifiInfo means the adapter is not associated with any network,
		// so the method reports not connected at once.
		if (wifiNwId == -1) {
			// not connected to any wifi network
			log.debug("BoxNetworkController", "testConnection: wifi is not yet connected to any network");
			return false;
		}

		log.debug("BoxNetworkController", "testConnection: we want to connect to " + ssid
				+ ", current wifi " + wifiInfo);

		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		log.debug("BoxNetworkController", "testConnection: activeNetworkInfo=" + activeNetworkInfo);

		boolean connected = false;
		String activeSSID = null;
		if (activeNetworkInfo != null) {
			activeSSID = activeNetworkInfo.getExtraInfo();
			log.debug("BoxNetworkController", "testConnection: active connection " + activeSSID
							+ ": available? "
							+ activeNetworkInfo.isAvailable() + ", connected? "
							+ activeNetworkInfo.isConnected());

			// For Wi-Fi, the active NetworkInfo's extra info carries the SSID in quotes, so it is
			// stripped before comparing with the bare SSID.
			if (activeSSID != null && ssid.equals(activeSSID.replace("\"", ""))) {
				connected = activeNetworkInfo.isConnected();
				log.debug("BoxNetworkController", "testConnection: connected=" + connected);
			}
		}

		// The fallback runs only when the extra info is null. A non-null extra info naming another
		// network leaves connected false and skips this block.
		if (activeSSID == null) {
			// Sometimes activeNetworkInfo returns null for extra info
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			log.debug("BoxNetworkController", "testConnection: connectionInfo=" + connectionInfo);
			if (connectionInfo != null) {
				SupplicantState state = connectionInfo.getSupplicantState();
				log.debug("BoxNetworkController", "testConnection: new connection state: "
						+ state.name());

				// A handshake state followed by DISCONNECTED is treated as a failed
				// authentication. The state is reset so the next call starts fresh, and
				// waitForNetworkConnection() gives up after two such exceptions.
				if (isAuthenticating()
						&& state.equals(SupplicantState.DISCONNECTED)) {
					this.lastSupplicantState = null;
					// Authentication attempt failed
					throw new AppException(
							"failed to connect after auth attempt");
				} else {
					this.lastSupplicantState = state;

					String connectedSsid = connectionInfo.getSSID();
					log.debug("BoxNetworkController", "testConnection: connection SSID: "
							+ connectedSsid);
					// SSID includes quotes
					if (connectedSsid != null) {
						connectedSsid = connectedSsid.replace("\"", "");
						if (ssid.equals(connectedSsid)) {
							// Matching the SSID is not enough: the active network must also report
							// connected, so a missing active network leaves the result false.
							if (activeNetworkInfo != null) {
								connected = activeNetworkInfo.isConnected();
							}
						}
					}
				}

			}
		}

		log.info("BoxNetworkController", "testConnection: " + ssid + " is" + (connected ? " " : " NOT ") + "connected");

		// On API 23+ the process is bound to the first connected Wi-Fi network found, so that its
		// sockets use that network. The bound network is chosen by type, not by SSID.
		if (connected && Build.VERSION.SDK_INT >= 23) {
			// Bind the process to the connected Wifi network
			Network[] availNetworks = connectivityManager.getAllNetworks();
			for (Network avail : availNetworks) {
				NetworkInfo nwInfo = connectivityManager.getNetworkInfo(avail);
				log.error("BoxNetworkController",
						"testConnection: available network #"
								+ avail.toString() + " " + nwInfo);
				if (nwInfo.isConnected()
						&& nwInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					boolean nwBound = connectivityManager
							.bindProcessToNetwork(avail);
					log.error("BoxNetworkController", "testConnection: "
							+ nwInfo.getTypeName() + " " + nwInfo.getExtraInfo() + " is " + (nwBound ? "" : "NOT ") + "bound");
					break;
				}
			}
		}
		return connected;
	}

	/**
	 * Receives the cached box connection flag each time notifyListener() runs.
	 */
	public interface ConnectionListener {
		void onConnectionChanged(boolean connected);
	}

	/**
	 * Only one listener is kept; setListener() replaces it, and null turns notifications off.
	 */
	private ConnectionListener listener;

	/**
	 * Set Listener for connection status of box Wifi
	 * 
	 * @param listener
	 */
	public void setListener(ConnectionListener listener) {
		log.error("BoxNetworkController", "setListener(" + listener + ")");
		this.listener = listener;
	}

	/**
	 * Refreshes the cached status first, then sends the device details and the useBox flag to the
	 * box's web API as a GET. The request is sent whether or not the box is connected, and its
	 * callbacks only log the outcome.
	 */
	public void signalBoxUsage(final boolean useBox) {
		checkConnectionStatus();
		log.debug("BoxNetworkController", "signalBoxUsage(" + useBox
				+ ") are we connected to the box? " + this.boxWifiConnected);

		/*
		 * The box needs model, os, mac address and IP address of the device
		 */
		final String strUrl = String
				.format("%s/webapi.php?action=device_info&os=android&model=%s&mac=%s&ipaddress=%s&usebox=%s",
						JioSwitchApplication.getBox(),
						android.os.Build.MANUFACTURER,
						JioSwitchApplication.getDeviceMacAddress(),
						JioSwitchApplication.getDeviceIp(), useBox);
		log.debug("BoxNetworkController", "signalBoxUsage(" + useBox + ") box usage url="
				+ strUrl);

		// The request runs asynchronously through the shared NetworkManager, so this method
		// returns before any response arrives.
		NetworkRequest request = new NetworkRequest(strUrl, null, null,
				"GET BOX PRIORITY", new NetworkManager.ResponseListener() {

					@Override
					public void onFailure(String requestName,
							NetworkResponse response) {
						log.error("BoxNetworkController", "signalBoxUsage(" + useBox
										+ ") NetworkRequest.handleError: \""
										+ requestName
										+ "\" FAILED. "
										+ (response == null ? "-" : response
												.getStatusCode())
										+ ":"
										+ (response != null ? response
												.getBody() : "-"));

					}

					@Override
					public void onSuccess(String requestName,
							NetworkResponse response) {
						log.info("BoxNetworkController", "signalBoxUsage(" + useBox
								+ ") NetworkRequest.handleSuccess: \""
								+ requestName + "\" COMPLETED. "
								+ (response == null ? "-" : response
										.getStatusCode()) + ":"
								+ (response != null ? response.getBody() : "-"));
					}
				});

		request.setRequestType(2);

		log.debug("BoxNetworkController", "signalBoxUsage(" + useBox + ") " + request.toString());

		requestManager.doGet(request);
	}

	/**
	 * Runs on a worker thread. It reuses a saved configuration with the same quoted SSID or adds a
	 * new one, then checks whether the device is already on that network. If it is not, it enables
	 * the network and hands off to waitForNetworkConnection(), measuring elapsed time from
	 * startTime.
	 */
	private void connectToNetwork(final String ssid) {
		log.debug("BoxNetworkController", "connectToNetwork: connect to " + ssid
				+ " with pwd:*** network ID: " + networkId);

		final long startTime = System.currentTimeMillis();
		Runnable connectRunnable = new Runnable() {
			public void run() {
				WifiConfiguration wconfig = new WifiConfiguration();
				wconfig.SSID = "\"" + ssid + "\"";
				wconfig.preSharedKey = "\"" + JioSwitchApplication.getBoxWifiKey() + "\"";
				wconfig.status = WifiConfiguration.Status.ENABLED;

				// Reset before the lookup so that a stale id from an earlier attempt is never
				// reused for a different SSID.
				networkId = -1;
				List<WifiConfiguration> configuredNetworks = wifiManager
						.getConfiguredNetworks();
				log.debug("BoxNetworkController", "connectToNetwork: there are "
						+ (configuredNetworks == null ? "NO" : configuredNetworks
								.size()) + " configured networks");
				if (configuredNetworks != null) {
					for (WifiConfiguration wifiConfig : configuredNetworks) {
						log.debug("BoxNetworkController", "connectToNetwork: found " + wifiConfig.SSID
										+ " / " + wifiConfig.networkId);
						// Compare this SSID with each list SSID inorder to
						// assign network id
						if (wifiConfig.SSID.equals(wconfig.SSID)) {
							networkId = wifiConfig.networkId;
							log.debug("BoxNetworkController", "connectToNetwork: existing config mNetworkId="
											+ networkId);
							break;
						}
					}
				}

				log.debug("BoxNetworkController", "connectToNetwork: mNetworkId=" + networkId);
				// addNetwork() returns -1 on failure. In that case the enableNetwork() call below
				// is made with -1 and takes the failure branch.
				if (networkId < 0) {
					log.debug("BoxNetworkController", "connectToNetwork: need to add this network");
					networkId = wifiManager.addNetwork(wconfig);
					log.debug("BoxNetworkController", "connectToNetwork: after adding new config mNetworkId="
									+ networkId);
				}

				// Sometimes takes a while to get ssid connections!
				try {
					boxWifiConnected = testConnection(ssid);
				} catch (AppException e) {
					log.error("BoxNetworkController", "connectToNetwork: " + e.getMessage());
				}

				log.debug("BoxNetworkController", "connectToNetwork: are we connected to " + ssid
						+ "? " + boxWifiConnected);
				if (boxWifiConnected) {
					// Already connected
					connectedSsid = ssid;
					acquireWifiLock();

					notifyListener();
					return;
				}

				// Passing true asks the system to disable other networks while connecting to this
				// one.
				boolean enabled = wifiManager.enableNetwork(networkId, true);
				log.debug("BoxNetworkController", "connectToNetwork: " + ssid + "["
								+ networkId
								+ "] enable request made? "
								+ enabled);
				if (enabled) {
					waitForNetworkConnection(ssid, startTime);
				} else {
					log.error("BoxNetworkController", "connectToNetwork: FAILED TO EXECUTE WIFI NETWORK CONNECT COMMAND");
					// The listener receives the current cached flag, which reflects the check made
					// just above.
					notifyListener();
				}
			}
		};

		Thread connectThread = new Thread(connectRunnable);
		connectThread.start();
	}

	/**
	 * Synchronized so that concurrent callers replace enableThread one at a time. Any earlier
	 * waiter is interrupted, and a new thread polls testConnection() every 250 ms, up to 100 times
	 * (about 25 seconds plus the time each check takes). Polling stops on success, on the second
	 * AppException or on interrupt.
	 */
	private synchronized void waitForNetworkConnection(final String ssid, final long startTime) {

		log.debug("BoxNetworkController", "waitForNetworkConnection(" + ssid + ","
				+ startTime + ") mEnableThread=" + enableThread);
		if (enableThread != null) {
			// Cut previous connections - we want the latest
			enableThread.interrupt();
			enableThread = null;
		}

		enableThread = new Thread(new Runnable() {
			public void run() {
				log.debug("BoxNetworkController", "waitForNetworkConnection(" + ssid + ","
						+ startTime + ") interrupted? "
						+ enableThread.isInterrupted());
				int count = 0;
				// Try to detect network flipping
				int sleepInterval = 40;
				int errorCount = 0;
				// count runs from 1 to 100 inside the body, and the interrupt flag set by
				// cleanup() or a newer waiter ends the loop.
				while (count++ < 100
						&& !Thread.currentThread().isInterrupted()) {
					try {
						boxWifiConnected = testConnection(ssid);
						log.debug("BoxNetworkController", "waitForNetworkConnection: " + ssid
										+ "[" + networkId + "] mBoxWifiConnected? "
										+ boxWifiConnected);
						if (boxWifiConnected) {
							connectedSsid = ssid;
							break;
						}
					} catch (AppException e) {
						++errorCount;
						log.error("BoxNetworkController", "waitForNetworkConnection: failed "
								+ errorCount + " times: " + e.getMessage());
						if (errorCount >= 2) {
							break;
						}
					}

					// Wi-Fi is toggled when count is a multiple of sleepInterval. For example, if
					// Wi-Fi is on at count 40, it is switched off and the interval becomes 60. At
					// count 60 it is switched back on and the interval becomes 100, so the next
					// toggle falls on count 100.
					if (0 == (count % sleepInterval)) {
						if (wifiManager.isWifiEnabled()) {
							log.debug("BoxNetworkController",
											"waitForNetworkConnection: Wifi is ENABLED - will disable it, wait and enable again");
							boolean disabled = wifiManager
									.setWifiEnabled(false);
							log.debug("BoxNetworkController", "waitForNetworkConnection: Wifi is now disabled? "
											+ disabled);
							sleepInterval += 20;
						} else {
							boolean enabled = wifiManager.setWifiEnabled(true);
							log.debug("BoxNetworkController", "waitForNetworkConnection: Wifi is now enabled? "
											+ enabled);
							sleepInterval += 40;
						}
					}

					log.debug("BoxNetworkController", "waitForNetworkConnection: " + count
									+ " waiting for connection");
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						// An interrupted sleep restores the flag and returns at once, so a
						// superseded waiter neither takes the lock nor notifies the listener.
						Thread.currentThread().interrupt();
						return;
					}
				}

				log.debug("BoxNetworkController", ssid + (boxWifiConnected ? "" : " NOT")
								+ " connected after "
								+ ((System.currentTimeMillis() - startTime) / 1000.0f)
								+ "sec");

				// Reached after success, exhausted retries or two auth failures. The lock is taken
				// only if connected, and the listener is told the outcome either way.
				acquireWifiLock();

				notifyListener();
			}

		});
		// The thread is named after the target SSID.
		enableThread.setName("CONNECT TO " + ssid);
		enableThread.start();
	}

	/**
	 * Set whenever a connection to the box SSID is confirmed.
	 */
	private String connectedSsid;// cache of last connection

	// Thread waiting for the box network connection
	private Thread enableThread;

	/**
	 * Strips quotes from the actual SSID, then returns true on an exact match with the target or
	 * when the box pattern from the application matches. For example, "\"Box123\"" with target
	 * "Box123" becomes Box123 and matches exactly.
	 */
	public static boolean ssidMatches(final String actualSsid, String targetSsid) {

		if (actualSsid == "not connected") {
			return false;
		}

		String cmpSsid = actualSsid.replace("\"", ""); // Remove quotes

		if (targetSsid != null && targetSsid.equals(cmpSsid)) {
			return true;
		}

		return JioSwitchApplication.getWifiBoxPattern().matcher(cmpSsid).matches();
	}

	/**
	 * Interrupts the wait thread without clearing the field; waitForNetworkConnection() nulls it
	 * on its next call. It then releases the Wi-Fi lock, unregisters the receiver and clears the
	 * receiver fields. It is called by disable() and by the receiver itself when the SSID is found
	 * or scanning times out.
	 */
	public void cleanup() {
		log.error("BoxNetworkController", "cleanup mWifiBroadcastReceiverRegistered? "
				+ wifiReceiverRegistered
				+ ", mWifiBroadcastReceiver=" + wifiReceiver);
		log.error("BoxNetworkController", "cleanup: mEnableThread=" + enableThread
						+ ", is alive? "
						+ (enableThread == null ? "-" : enableThread
								.isAlive()));

		if (enableThread != null) {
			// Cut previous connections - we want the latest
			enableThread.interrupt();
		}

		JioSwitchApplication.releaseWifiLock();

		log.error("BoxNetworkController", "cleanup unregisterReceiver");
		// Failures are swallowed because the receiver may already be unregistered or never have
		// been registered.
		try {
			Context context = JioSwitchApplication.getAppContext();
			context.unregisterReceiver(wifiReceiver);
		} catch (Exception e) {
			// Suppress
		}
		wifiReceiverRegistered = false;
		wifiReceiver = null;
	}
}
