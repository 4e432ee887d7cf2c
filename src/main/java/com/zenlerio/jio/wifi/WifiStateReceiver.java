/*
 * Maps system Wi-Fi state broadcasts to a two-method listener. It is registered with the filter
 * from createIntentFilter; only the settled ENABLED and DISABLED states reach the listener, while
 * transitional and unknown states are only logged.
 */
package com.zenlerio.jio.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

public class WifiStateReceiver extends BroadcastReceiver {
	private static final FileLogger logger = FileLogger.getInstance();
	private final WifiStateListener listener;
	
	interface WifiStateListener {
		void onWifiEnabled();
		void onWifiDisabled();
	}
	
	public WifiStateReceiver( final WifiStateListener listener ) {
		this.listener = listener;
	}
	
	/**
	 * onReceive reads only EXTRA_WIFI_STATE and never checks the action, so it relies on this
	 * single-action filter.
	 */
	public IntentFilter createIntentFilter() {
		return new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra counts as UNKNOWN and is only logged; every state is logged through
		// error, which writes to file at any level from 1 to 4.
		int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
		switch (wifiState) {
		case WifiManager.WIFI_STATE_ENABLED:
			logger.error("WifiBroadcastReceiver", "mWifiStateChangedReceiver: WIFI_STATE_ENABLED");
			listener.onWifiEnabled();
			break;

		case WifiManager.WIFI_STATE_DISABLING:
			logger.error("WifiBroadcastReceiver", "mWifiStateChangedReceiver: WIFI_STATE_DISABLING");
			break;

		case WifiManager.WIFI_STATE_DISABLED:
			logger.error("WifiBroadcastReceiver", "mWifiStateChangedReceiver: WIFI_STATE_DISABLED");
			listener.onWifiDisabled();
			break;

		case WifiManager.WIFI_STATE_ENABLING:
			logger.error("WifiBroadcastReceiver", "mWifiStateChangedReceiver: WIFI_STATE_ENABLING");
			break;
		case WifiManager.WIFI_STATE_UNKNOWN:
			logger.error("WifiBroadcastReceiver", "mWifiStateChangedReceiver: WIFI_STATE_UNKNOWN");
			break;
		}
	}
}
