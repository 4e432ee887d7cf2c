/*
 * Decides at each resume whether the device already has a connected active network of type 1. If
 * it does, the activity resets ConnectionManager and starts StartActivity through a handler post,
 * adding the current SSID. Otherwise it starts a Wi-Fi scan and shows a list fragment built from
 * the scan results, keeping the strongest entry per SSID, plus the configured networks. A
 * WifiStateReceiver is registered in onCreate, removed in onPause and registered again in
 * onResume. The receiver field is null exactly while no receiver is registered. User choices come
 * back through onNetworkSelected and onNetworkConnected.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.zenlerio.jio.jiocore.utils.JioLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jiocore.ConnectionManager;
import com.zenlerio.jio.jioswitch.ui.fragments.WifiListFragmentFactory;
import com.zenlerio.jio.jioswitch.ui.fragments.WifiNetworkListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ConnectionControlActivity extends FragmentActivity implements WifiNetworkListener {
    static final JioLogger logger;
    /**
     * Package-visible state. connectAttempts counts selections that left Wi-Fi connecting. This
     * class only reads wifiEnabled, and uses it to gate the scan and configured-network reads.
     */
    int connectAttempts;
    boolean wifiEnabled;
    /**
     * -1 when there is no connected active network, otherwise that network's type; the value 1
     * leads to launching StartActivity.
     */
    private int networkType;
    /**
     * Null while paused, so onResume knows it must register again.
     */
    private BroadcastReceiver receiver;
    private final IntentFilter stateChangeFilter;
    private final IntentFilter scanResultsFilter;
    private final IntentFilter wifiStateFilter;
    private final IntentFilter supplicantFilter;
    /**
     * Assigned in showWifiList; getScanResults, getConfiguredNetworks and onNetworkSelected use it
     * after that.
     */
    WifiManager wifiManager;
    private Handler handler;

    static {
        logger = JioLogger.getInstance();
    }

    public ConnectionControlActivity() {
        stateChangeFilter = new IntentFilter("android.net.wifi.STATE_CHANGE");
        scanResultsFilter = new IntentFilter("android.net.wifi.SCAN_RESULTS");
        wifiStateFilter = new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
        supplicantFilter = new IntentFilter("android.net.wifi.supplicant.CONNECTION_CHANGE");
        handler = new Handler();
    }

    /**
     * Linear search by SSID that returns the index of the first match, or -1 when there is none.
     */
    private int findSameSsidIndex(ScanResult result, ArrayList<ScanResult> currScanResults) {
        for (ScanResult currScanResult : currScanResults) {
            if (currScanResult.SSID.equals(result.SSID)) {
                return currScanResults.indexOf(currScanResult);
            }
        }
        return -1;
    }

    private Fragment createFragment(NetworkInfo netInfo) {
        return WifiListFragmentFactory.newInstance(netInfo, getScanResults(), getConfiguredNetworks());
    }

    /**
     * Starts a scan on every call, but adds the list fragment only when the container is empty, so
     * repeated resumes do not stack fragments. The fragment is built with no NetworkInfo.
     */
    private void showWifiList() {
        logger.debug("ConnectionControlActivity", "createWifiListUI()");
        wifiManager = (WifiManager) getSystemService("wifi");
        wifiManager.startScan();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            fragment = createFragment((NetworkInfo)null);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, fragment).addToBackStack((String)null).commit();
        }
    }

    /**
     * One receiver instance is registered for all four filters, so the single unregisterReceiver
     * call in onPause removes every registration.
     */
    private void registerReceivers() {
        receiver = new WifiStateReceiver(this);
        registerReceiver(receiver, stateChangeFilter);
        registerReceiver(receiver, scanResultsFilter);
        registerReceiver(receiver, wifiStateFilter);
        registerReceiver(receiver, supplicantFilter);
    }

    /**
     * Resets ConnectionManager first. When network type 1 is connected, quotes are stripped from
     * the SSID, so "\"HomeNet\"" becomes HomeNet, and "unknown" is used if there is no WifiInfo.
     * Otherwise no SSID extra is added. Posting to the handler starts the activity after the
     * current callback returns.
     */
    private void launchStartActivity2() {
        logger.info("ConnectionControlActivity", "launchStartActivity()");
        ConnectionManager.getInstance().reset();
        Intent intent = new Intent(this, StartActivity.class);
        ConnectivityManager connManager = (ConnectivityManager) getSystemService("connectivity");
        NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(1);
        logger.debug("ConnectionControlActivity", "wifiNetworkInfo? "
                + wifiNetworkInfo);
        if (wifiNetworkInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) getSystemService("wifi");
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ssid;
            if (wifiInfo != null) {
                ssid = wifiInfo.getSSID();
                if (ssid != null) {
                    ssid = ssid.replace("\"", "");
                } 
            }
            else {
                ssid = "unknown";
            }
             
            logger.debug("ConnectionControlActivity", "SSID=" + ssid);
            intent.putExtra("com.zenlerio.jio.jioswitch.ssid",
                    ssid);
        }
        handler.post(new StartActivityRunnable(this, intent));
    }

    /**
     * Returns an empty list when wifiEnabled is false. Levels are compared as raw values, so for A
     * at -70, A at -50 and B at -80, the list becomes A(-50) and B(-80) before it is sorted by
     * SignalStrengthComparator.
     */
    private ArrayList<ScanResult> getScanResults() {
        ArrayList<ScanResult> uniqueResults = new ArrayList<>();
        if (wifiEnabled) {
            ArrayList<ScanResult> scanResults = (ArrayList<ScanResult>) wifiManager
                    .getScanResults();
            if (scanResults != null) {
                // keep only the strongest result for each SSID
                Iterator<ScanResult> iter = scanResults.iterator();
                while (iter.hasNext()) {
                    ScanResult currScanResult = iter.next();
                    int match = findSameSsidIndex(currScanResult, uniqueResults);
                    if (match >= 0) {
                        ScanResult sameSsidNetwork = uniqueResults.get(match);
                        if (currScanResult.level > sameSsidNetwork.level) {
                            uniqueResults.set(match, currScanResult);
                        }
                    } else {
                        uniqueResults.add(currScanResult);
                    }
                }
            }
            Collections.sort(uniqueResults, new SignalStrengthComparator(this));
        } else {
            logger.debug("ConnectionControlActivity", "wifi is not enabled");
        } 
        return uniqueResults;
    }

    /**
     * Never returns null: it gives an empty list when Wi-Fi is off or the manager returns null.
     */
    private ArrayList<WifiConfiguration> getConfiguredNetworks() {
        ArrayList<WifiConfiguration> configuredNetworks = null;
        if (wifiEnabled) {
            configuredNetworks = (ArrayList<WifiConfiguration>) wifiManager
                    .getConfiguredNetworks();
        } else {
            logger.debug("ConnectionControlActivity", "wifi is not enabled");
        } 
        if (configuredNetworks == null) {
            return new ArrayList<WifiConfiguration>();
        }
        return configuredNetworks;
    }

    @Override
    public void onNetworkSelected(int networkId) {
        logger.debug("ConnectionControlActivity", "user chose " + networkId);
        boolean networkEnabled = wifiManager.enableNetwork(networkId, true);
        if (!networkEnabled) {
            logger.debug("ConnectionControlActivity", "network enabled? " + networkEnabled);
        } else {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService("connectivity");
            NetworkInfo mWifi = connManager.getNetworkInfo(1);
            logger.debug("ConnectionControlActivity", "mWifi? " + mWifi);
            if (mWifi.isConnected()) {
                logger.debug("ConnectionControlActivity", "network connected");
                networkType = 1;
            } else if (mWifi.isConnectedOrConnecting()) {
                logger.debug("ConnectionControlActivity", "connecting - is network available?" + mWifi.isAvailable());
                Toast.makeText(this, "Trying to connect to Wifi Network", 1).show();
                connectAttempts++;
            } else {
                logger.debug("ConnectionControlActivity", "not yet connected, or even connecting - is network available?" + mWifi.isAvailable());
                Toast.makeText(this, getResources().getString(R.string.wifi_connection_problem), 1).show();
            }
        }
    }

    /**
     * Listener callback that hands off to the same launch path that onResume uses.
     */
    @Override
    public void onNetworkConnected() {
        launchStartActivity2();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("ConnectionControlActivity", "onCreate()");
        setContentView(R.layout.activity_fragment);
        getWindow().addFlags(128);
        JioSwitchApplication.prepareConnection();
        // Registered here, so on the first start the null check in onResume skips a second
        // registration.
        registerReceivers();
    }

    @Override
    protected void onDestroy() {
        logger.debug("ConnectionControlActivity", "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        logger.debug("ConnectionControlActivity", "onPause()");
        // Clearing the field is what makes onResume register again.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.info("ConnectionControlActivity", "onResume()");
        if (receiver == null) {
            registerReceivers();
        }
        Intent intent = getIntent();
        boolean showWifiList = intent.getBooleanExtra("SHOW_WIFI_LIST", false);
        logger.info("ConnectionControlActivity", "onResume() showWifiList=" + showWifiList);
        ConnectivityManager connManager = (ConnectivityManager) getSystemService("connectivity");
        NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
        logger.debug("ConnectionControlActivity", "onResume() is there an default connection? " + activeNetworkInfo);
        // Reset on every resume so that a type from an earlier resume cannot trigger the launch.
        networkType = -1;
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            networkType = activeNetworkInfo.getType();
            logger.debug("ConnectionControlActivity", "onResume() mNetworkType=" + networkType);
        } 
        if (networkType == 1) {
            launchStartActivity2();
        } else {
            showWifiList();
        }
    }
}
