/*
 * Callbacks for Wi-Fi P2P events: connection state and enabled changes, error codes, this device's
 * details, connection and group info, discovered services with their TXT records, JSON messages
 * from a source, updated peer lists and discovery starting or stopping.
 */
package com.zenlerio.jio.wifi;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public interface WifiP2pListener {
	void onStateChanged(int connState);
	
	void onErrorCode(int errorCode, String message);
	
	void onThisDeviceChanged(WifiP2pDevice thisDevice);
	
	void onConnectionInfo( WifiP2pInfo p2pInfo, WifiP2pGroup p2pGroup );
	
	void onInfo( String message );
	
	void onServiceAvailable(String instanceName, Map<String, String> txtRecordMap, WifiP2pDevice srcDevice);
	
	void onJsonMessage(String src, JSONObject jsonObject);
	
	void onPeerListUpdated( final ArrayList<WifiP2pDevice> peerList );
	
	void onEnabledChanged(final boolean enabled);
	
	void onDiscoveringChanged(boolean discovering);
}
