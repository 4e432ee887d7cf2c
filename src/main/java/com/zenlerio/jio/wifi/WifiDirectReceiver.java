/*
 * Turns Wi-Fi Direct system broadcasts into calls on a WifiDirectListener, one callback per
 * action. register must be called with a context before any broadcast arrives, and unregister
 * undoes it, logging rather than throwing if that fails. onReceive branches on the intent action,
 * reads the matching extra, logs it through the shared FileLogger and forwards a simpler value: a
 * boolean for P2P state and discovery, null when no group is formed, and either a device
 * collection or a no-argument legacy call for peer changes, chosen by platform level.
 */
package com.zenlerio.jio.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

import java.util.Collection;

class WifiDirectReceiver extends BroadcastReceiver {
	/**
	 * Shared across all receivers of this class; the first FileLogger.getInstance call rotates and
	 * prunes old log files.
	 */
	private static final FileLogger logger = FileLogger.getInstance();
	private final WifiDirectListener listener;
	
	interface WifiDirectListener {
		void onP2pStateChanged(boolean isEnabled);
		/**
		 * deviceList is null when the broadcast carries no device list extra.
		 */
		void onPeersChanged(Collection<WifiP2pDevice> deviceList);
		/**
		 * Used below API 18, where the peers broadcast brings no list, so the list has to be
		 * fetched another way.
		 */
		void onPeersChangedLegacy();
		/**
		 * Receives null whenever the connection broadcast reports no formed group.
		 */
		void onPeerConnectionChanged(WifiP2pInfo wifiP2pInfo);
		void onDiscoveryChanged(boolean discoveryState);
		void onThisDeviceChanged( final WifiP2pDevice p2pDevice );
	}
	
	public WifiDirectReceiver( final WifiDirectListener listener ) {
		this.listener = listener;
	}
	
	/**
	 * Each of these five actions has its own branch in onReceive; an action added here without a
	 * branch only reaches the ignored-action log.
	 */
	public void register( Context context ) {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
		context.registerReceiver(this, filter);
	}
	
	/**
	 * Unregistering a receiver that is not registered throws, so the exception is caught and
	 * logged instead.
	 */
	public void unregister( Context context ) {
		try {
			context.unregisterReceiver(this);
		} catch (Exception e) {
			logger.error("WifiDirectBcastReceiver", "unregister: " + e.toString());
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			// This device has changed WiFi P2P state, see WifiP2pManager.EXTRA_WIFI_STATE
			int connState = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
			logger.info("WifiDirectBcastReceiver", "onReceive: WIFI_P2P_STATE_CHANGED_ACTION " + (connState == WifiP2pManager.WIFI_P2P_STATE_ENABLED ? "enabled" : "disabled"));
			listener.onP2pStateChanged(connState == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			// Respond to new connection or disconnections
			final WifiP2pInfo wifiP2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
			logger.info("WifiDirectBcastReceiver", "onReceive: WIFI_P2P_CONNECTION_CHANGED_ACTION wifiP2pInfo " + wifiP2pInfo );

			// The group extra is read only on API 18 and later, and is used only for logging.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
				final WifiP2pGroup wifiP2pGroup = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
				logger.debug("WifiDirectBcastReceiver", "onReceive: WIFI_P2P_CONNECTION_CHANGED_ACTION wifiP2pGroup " + wifiP2pGroup );
			}
			
			// A connection change without a formed group is passed on as null, so the listener can
			// treat it as a disconnect.
			if( wifiP2pInfo.groupFormed ) {
				listener.onPeerConnectionChanged(wifiP2pInfo);
			}
			else {
				listener.onPeerConnectionChanged(null);
			}
		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			// Respond to this device's details changing
            final WifiP2pDevice p2pDevice = intent.getParcelableExtra( WifiP2pManager.EXTRA_WIFI_P2P_DEVICE );
			logger.info("WifiDirectBcastReceiver", "onReceive: WIFI_P2P_THIS_DEVICE_CHANGED_ACTION p2pDevice " + p2pDevice);
			listener.onThisDeviceChanged(p2pDevice);
		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			// The list of peers has changed; older platforms get no list with the broadcast
			logger.info("WifiDirectBcastReceiver", "onReceive: WIFI_P2P_PEERS_CHANGED_ACTION ... peer(s) have been discovered");
			
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
				final WifiP2pDeviceList p2pPeerList = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);

				// Stays null if the extra is absent, which onPeersChanged then receives.
				Collection<WifiP2pDevice> deviceList = 
						( p2pPeerList != null ? p2pPeerList.getDeviceList() : null );

				listener.onPeersChanged(deviceList);
			}
			else {
				listener.onPeersChangedLegacy();
			}
		}
		else if( WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
			// The -1 default matches neither started nor stopped, so a missing extra is reported
			// as not discovering.
			final int discoveryState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
			logger.info("WifiDirectBcastReceiver", "onReceive: WIFI_P2P_DISCOVERY_CHANGED_ACTION ... " + 
					(discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED ? "STARTED" : "STOPPED" ) );

			listener.onDiscoveryChanged( discoveryState == 
					WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED );
		}
		else {
			// Only reached for an action that register did not add.
			logger.error("WifiDirectBcastReceiver", "onReceive: ignored action " + action);
		}
	}
}
