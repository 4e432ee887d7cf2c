package com.zenlerio.jio.jiocore.wifidirect;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.util.Log;

import com.zenlerio.jio.wifi.WifiP2pListener;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * This is a one-to-one adapter from the lower-level WifiP2pListener up to the main manager.
 */
/* package */ class WifiDirectListenerAdapter implements WifiP2pListener {

	/**
	 * Each WifiP2pListener callback is forwarded to exactly one manager method, without filtering
	 * or thread change.
	 */
	private final JioWifiDirectManager target;

	WifiDirectListenerAdapter(JioWifiDirectManager target) {
		this.target = target;
	}

	@Override
	public void onDiscoveringChanged(boolean discovering) {
		Log.d("WifiDirectConnListener", "onDiscoveryStarted: " + discovering);
		// The discovering flag goes to notifyDiscoveryState and the enabled flag to
		// onP2pStateChanged. Keep this pairing if the callbacks are moved.
		target.notifyDiscoveryState(discovering);
	}

	@Override
	public void onEnabledChanged(boolean enabled) {
		Log.d("WifiDirectConnListener", "onP2pEnabled: " + enabled);
		target.onP2pStateChanged(enabled);
	}

	@Override
	public void onThisDeviceChanged(WifiP2pDevice device) {
		target.onThisDeviceUpdated(device);
	}

	// Informational and peer plumbing

	@Override
	public void onInfo(String info) {
		target.onPeerDeviceDescription(info);
	}

	@Override
	public void onServiceAvailable(String name, Map<String, String> map, WifiP2pDevice peer) {
		target.onPeerDeviceUpdated(name, map, peer);
	}

	@Override
	public void onPeerListUpdated(ArrayList<WifiP2pDevice> list) {
		target.onPeerListUpdate(list);
	}

	// Reporting connection status

	@Override
	public void onConnectionInfo(WifiP2pInfo info, WifiP2pGroup group) {
		// Connection info and group are passed together as one group update.
		target.onGroupUpdate(info, group);
	}

	@Override
	public void onJsonMessage(String from, JSONObject json) {
		// A peer's JSON message is handed up as a connection event together with its sender.
		target.onConnection(from, json);
	}

	@Override
	public void onStateChanged(int status) {
		target.onConnectionUpdate(status);
	}

	@Override
	public void onErrorCode(int code, String message) {
		target.onError(code, message);
	}
}
