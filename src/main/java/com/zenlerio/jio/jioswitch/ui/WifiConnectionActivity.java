/*
 * Shows the nearby Wi-Fi networks and lets the user join one. Unless the launching intent accepts
 * open networks, the list is limited to SSIDs recognised by BoxNetworkController or
 * HotspotNetworkController. onResume turns off the local hotspot, requests a scan and registers a
 * receiver. Scan-result and network-state broadcasts then rebuild the list fragment through
 * showWifiList, which gets its data from getAvailableWifiNetworks. Choosing a network either
 * enables a saved configuration or opens a password dialog, whose answer adds, saves and enables a
 * new configuration. The resumed, continueScanning and receiverRegistered flags control list
 * refreshes, repeated scans and unregistering across the lifecycle.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.model.WifiNetwork;
import com.zenlerio.jio.jioswitch.model.WifiNetworkComparator;
import com.zenlerio.jio.jioswitch.ui.fragments.WifiNetworkListFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.WifiPasswordDialog;
import com.zenlerio.jio.jioswitch.utils.AnalyticsEventSender;
import com.zenlerio.jio.jioswitch.utils.AppException;
import com.zenlerio.jio.jioswitch.utils.BoxNetworkController;
import com.zenlerio.jio.jioswitch.utils.HotspotNetworkController;

import java.util.ArrayList;
import java.util.Collections;

public class WifiConnectionActivity extends JioBaseActivity implements WifiNetworkListFragment.OnNetworkSelectedListener, WifiPasswordDialog.OnPasswordEnteredListener {
    private static final FileLogger LOG = FileLogger.getInstance();
    /**
     * Read from the intent in onCreate; while false, getAvailableWifiNetworks drops every scan
     * result that is neither a box nor a device-hotspot SSID.
     */
    private boolean openNetworksAccepted;
    /**
     * Display name of the default replication device, passed into every list fragment.
     */
    private String localKey;
    private int peerType3;
    private int transferType4;
    /**
     * Gates list building: a state broadcast sets it false and then true only for ENABLED or
     * ENABLING, and every scan result sets it true. On the first resume it is still false, so the
     * list built there is empty until a broadcast arrives.
     */
    private boolean wifiEnabled;
    private WifiManager wifiManager;
    private BroadcastReceiver wifiReceiver;
    /**
     * Lets removeWifiBroadcastReceiver unregister only once per registration.
     */
    private boolean receiverRegistered;
    /**
     * Set by initWifiScanning and cleared in onStop and onDestroy; each background rescan checks
     * it again after its wait.
     */
    private boolean continueScanning;
    /**
     * Last network passed to onNetworkSelected; its SSID titles the password dialog, and every new
     * list fragment receives it.
     */
    private WifiNetwork selectedNetwork;
    /**
     * While false, showWifiList posts nothing, so no fragment transaction is queued after onPause.
     */
    private boolean resumed;
    /**
     * Created during activity construction, so it posts to that thread's looper; it runs the
     * fragment transactions and the back-navigation start.
     */
    private final Handler handler3 = new Handler();
    private final IntentFilter stateChangeFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    private final IntentFilter scanResultsFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    /**
     * Reset to 0 when a usable network is selected and incremented on each CONNECTING broadcast;
     * here it is only logged.
     */
    private int connectionAttempts;

    static {
        // Runs once when the class is loaded, so the analytics singleton exists before any
        // instance is created.
        AnalyticsEventSender.getInstance();
    }

    /**
     * Calls disable only when the controller reports the hotspot on; an AppException from either
     * call is logged and swallowed, so onResume still goes on to scanning.
     */
    private void disableHotspot() {
        try {
            final HotspotNetworkController controller = HotspotNetworkController.getInstance();
            if (controller.isHotspotEnabled()) {
                final boolean disabled = controller.disable();
                WifiConnectionActivity.LOG.info("WifiConnectionActivity", "disableHotspot: hotspot controller turned off? " + (disabled ? "YES" : ""));
            }
        } catch (AppException ex) {
            WifiConnectionActivity.LOG.error("WifiConnectionActivity", "disableHotspot: error checking if Hotspot is enabled: " + ex.toString());
        }
    }

    private void initWifiBroadcastReceiver() {
        // A new receiver is built on every resume, because removeWifiBroadcastReceiver nulls the
        // field on pause.
        this.wifiReceiver = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                // Broadcasts that arrive before initWifiScanning has assigned the manager are
                // dropped.
                if (WifiConnectionActivity.this.wifiManager == null) {
                    WifiConnectionActivity.LOG.error("WifiConnectionActivity", "initWifiBroadcastReceiver: no wifi manager, ignoring " + action);
                    return;
                }
                if (action.equals("android.net.wifi.STATE_CHANGE")) {
                    WifiConnectionActivity.LOG.debug("WifiConnectionActivity", "broadcast receiver: got NETWORK_STATE_CHANGED_ACTION");
                    // Reset first, so any Wi-Fi state other than 3 or 2 leaves Wi-Fi treated as
                    // off and makes the next list empty.
                    WifiConnectionActivity.this.wifiEnabled = false;
                    final int wifiState = WifiConnectionActivity.this.wifiManager.getWifiState();
                    if (wifiState == 3 || wifiState == 2) {
                        WifiConnectionActivity.this.wifiEnabled = true;
                        WifiConnectionActivity.LOG.debug("WifiConnectionActivity", "broadcast receiver: wifi is available, state: " + ((wifiState == 3) ? "ENABLED" : "ENABLING"));
                    }
                    if (intent.hasExtra("networkInfo")) {
                        final NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                        WifiConnectionActivity.LOG.debug("WifiConnectionActivity", "broadcast receiver: extra info=" + networkInfo.getExtraInfo());
                        WifiConnectionActivity.LOG.debug("WifiConnectionActivity", "broadcast receiver: connected?" + networkInfo.isConnected());
                        WifiConnectionActivity.LOG.debug("WifiConnectionActivity", "broadcast receiver: state=" + networkInfo.getState());
                        // CONNECTED rebuilds the list so it can mark the joined network;
                        // CONNECTING also rebuilds and counts one attempt.
                        if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                            WifiConnectionActivity.LOG.debug("WifiConnectionActivity", "broadcast receiver: show wifi list. should show connected network");
                            WifiConnectionActivity.this.showWifiList();
                        } else if (networkInfo.getState().equals(NetworkInfo.State.CONNECTING)) {

                            WifiConnectionActivity.this.showWifiList();

                            WifiConnectionActivity.this.connectionAttempts++;
                            WifiConnectionActivity.LOG.debug("WifiConnectionActivity", "broadcast receiver: mConnectionAttempts=" + WifiConnectionActivity.this.connectionAttempts);
                        }
                    }
                } else if (action.equals("android.net.wifi.SCAN_RESULTS")) {
                    WifiConnectionActivity.LOG.debug("WifiConnectionActivity", "broadcast receiver: got SCAN_RESULTS_AVAILABLE_ACTION mContinueScanning? " + (WifiConnectionActivity.this.continueScanning ? "YES" : ""));
                    // A scan result shows that Wi-Fi is usable even if no state broadcast has
                    // arrived yet, as happens after the first resume.
                    WifiConnectionActivity.this.wifiEnabled = true;

                    WifiConnectionActivity.this.showWifiList();
                    // Each results broadcast starts a thread that waits 3000 ms and requests
                    // another scan, whose results come back here. Scans therefore repeat about
                    // every three seconds plus scan time until continueScanning is cleared. The
                    // flag is rechecked after the wait, so stopping during the wait ends the loop.
                    if (WifiConnectionActivity.this.continueScanning) {
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                WifiConnectionActivity.this.sleepQuietly(3000L);
                                WifiConnectionActivity.LOG.debug("WifiConnectionActivity", "broadcast receiver: scan again? " + WifiConnectionActivity.this.continueScanning);
                                if (WifiConnectionActivity.this.continueScanning) {
                                    final boolean scanRequested = WifiConnectionActivity.this.wifiManager.startScan();
                                    WifiConnectionActivity.LOG.debug("WifiConnectionActivity", "broadcast receiver: scan requested? " + scanRequested);
                                }
                            }
                        };
                        new Thread(runnable).start();
                    }
                }
            }
        };
        // One receiver instance is registered with both filters, so the single unregister call
        // removes both.
        this.registerReceiver(this.wifiReceiver, this.stateChangeFilter);
        this.registerReceiver(this.wifiReceiver, this.scanResultsFilter);
        this.receiverRegistered = true;
    }

    /**
     * Must run before the receiver is registered and before showWifiList, since both use
     * wifiManager. The startScan result is only logged; the list waits for the results broadcast.
     */
    private void initWifiScanning() {
        LOG.debug("WifiConnectionActivity", "initWifiScanning");
        this.continueScanning = true;
        this.wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final boolean scanRequested = this.wifiManager.startScan();
        LOG.debug("WifiConnectionActivity", "initWifiScanning: scan requested? " + scanRequested);
    }

    private void removeWifiBroadcastReceiver() {
        LOG.info("WifiConnectionActivity", "removeWifiBroadcastReceiver");
        // Exceptions from unregistering are swallowed. The flag and field are cleared anyway, so
        // repeated calls from onPause, onBackPressed and onActivityResult only log.
        if (this.receiverRegistered) {
            try {
                LOG.debug("WifiConnectionActivity", "removeWifiBroadcastReceiver: unregisterReceiver " + this.wifiReceiver);
                this.unregisterReceiver(this.wifiReceiver);
            } catch (Exception ex) {
            }
            this.receiverRegistered = false;
        }
        this.wifiReceiver = null;
    }

    @Override
    protected Fragment createContentFragment() {
        return null;

    }

    @Override
    protected void clearListeners() {
    }

    private void showWifiList() {
        LOG.error("WifiConnectionActivity", "showWifiList");
        // Broadcasts can still arrive between a pause and this check; returning here keeps
        // fragment transactions off a paused activity.
        if (!this.resumed) {
            return;
        }
        this.handler3.post(new Runnable() {
            // Field initializers of the anonymous class run when showWifiList creates it, so the
            // connection info and fragment manager are captured at post time, not when run
            // executes.
            final WifiInfo connectedInfo = WifiConnectionActivity.this.wifiManager.getConnectionInfo();
            final FragmentManager fragmentManager = getSupportFragmentManager();

            @Override
            public void run() {
                // Flushes earlier commits so findFragmentById sees a fragment added by a previous
                // posted run.
                this.fragmentManager.executePendingTransactions();
                Fragment existingFragment = this.fragmentManager.findFragmentById(R.id.fragment_container);
                FragmentTransaction transaction = this.fragmentManager.beginTransaction();
                LOG.debug("WifiConnectionActivity", "showWifiList: connectedWifiInfo=" + this.connectedInfo);
                LOG.debug("WifiConnectionActivity", "showWifiList: fragment=" + existingFragment + ", fragment is resumed? " + ((existingFragment == null) ? "-" : existingFragment.isResumed()));

                // The fragment, and with it a fresh network list, is built on every run, even when
                // neither branch below uses it.
                final Fragment fragment = createWifiListFragment(this.connectedInfo);
                // The first show adds the fragment and records one back-stack entry; later
                // refreshes replace the visible fragment without adding entries. When the existing
                // fragment is not visible, an empty transaction is committed.
                if (existingFragment == null) {
                    transaction.add(R.id.fragment_container, fragment);
                    transaction.addToBackStack((String) null);
                } else if (existingFragment.isVisible()) {
                    transaction.replace(R.id.fragment_container, fragment);
                } else {
                    LOG.error("WifiConnectionActivity", "showWifiList: SHOW WHEN?");
                }
                transaction.commit();
                LOG.error("WifiConnectionActivity", "showWifiList: DONE");
            }
        });
        LOG.error("WifiConnectionActivity", "showWifiList: REQUESTED");
    }

    /**
     * Returns an empty list when Wi-Fi is not enabled, when scan results are null or empty, or
     * when getScanResults throws. Otherwise it holds one entry per SSID, sorted by
     * WifiNetworkComparator. Example: two results for SSID "Cafe" from different access points
     * give one entry, and the second replaces the first only if the first isWeakerThan it.
     */
    private ArrayList<WifiNetwork> getAvailableWifiNetworks(final boolean mOpenNetworksAccepted) {
        LOG.debug("WifiConnectionActivity", "getAvailableWifiNetworks: mWifiEnabled? " + this.wifiEnabled);
        final ArrayList<WifiNetwork> available = new ArrayList<WifiNetwork>();
        if (this.wifiEnabled) {
            // May be null; findNetworkId treats null as having no saved networks.
            final ArrayList<WifiConfiguration> configuredNetworks = (ArrayList<WifiConfiguration>) this.wifiManager.getConfiguredNetworks();
            ArrayList<ScanResult> scanResults = null;
            try {
                scanResults = (ArrayList<ScanResult>) this.wifiManager.getScanResults();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (scanResults == null || scanResults.isEmpty()) {
                LOG.error("WifiConnectionActivity", "getAvailableWifiNetworks: no scan results");
                return available;
            }
            final WifiInfo connectedWifiInfo = this.wifiManager.getConnectionInfo();
            LOG.debug("WifiConnectionActivity", "getAvailableWifiNetworks: connectedWifiInfo=" + connectedWifiInfo);
            // Normalised without quotes so it compares directly with ScanResult.SSID, which
            // carries none.
            final String connectedSsid = this.getConnectedSsid(connectedWifiInfo);
            for (final ScanResult result : scanResults) {
                final WifiNetwork newNetwork = new WifiNetwork();
                newNetwork.readScanResult(result);
                LOG.debug("WifiConnectionActivity", "getAvailableWifiNetworks: newNetwork=" + newNetwork);
                final boolean deviceHotspot = BoxNetworkController.isBoxNetwork(result.SSID);
                final boolean isDeviceHotspot = HotspotNetworkController.isMatchingSsid(result.SSID);
                // other networks are only listed when open networks are accepted
                if (!deviceHotspot && !isDeviceHotspot && !mOpenNetworksAccepted) {
                    continue;
                }
                newNetwork.setBox(deviceHotspot);
                newNetwork.setHotspot(isDeviceHotspot);
                // -1 when no saved configuration matches this result.
                final int networkId = this.findNetworkId(configuredNetworks, result);
                newNetwork.setNetworkId(networkId);
                if (connectedSsid != null && result.SSID.equals(connectedSsid)) {
                    newNetwork.setConnected(true);
                }
                LOG.debug("WifiConnectionActivity", "getAvailableWifiNetworks: isDeviceHotspot? " + isDeviceHotspot + ", is a network connected? " + newNetwork.isConnected());
                // If the connected network is the device hotspot, its saved configuration is
                // disabled, but it stays in the list marked connected.
                if (isDeviceHotspot && newNetwork.isConnected()) {
                    this.wifiManager.disableNetwork(networkId);
                }

                // Duplicate SSIDs collapse to one entry, keeping the stronger reading.
                final int existingIndex = this.indexOfNetwork(newNetwork, available);
                if (existingIndex >= 0) {
                    final WifiNetwork existing = available.get(existingIndex);
                    if (existing.isWeakerThan(newNetwork)) {
                        available.set(existingIndex, newNetwork);
                    }
                } else {
                    available.add(newNetwork);
                }
                LOG.debug("WifiConnectionActivity", "getAvailableWifiNetworks: added newNetwork " + newNetwork.getSsid() + ", is device hotspot? " + newNetwork.isHotspot());

            }
            Collections.sort(available, new WifiNetworkComparator());
        } else {
            LOG.info("WifiConnectionActivity", "getAvailableWifiNetworks: wifi is not enabled");
        }
        return available;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        LOG.debug("WifiConnectionActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
        // Any result code other than -1 returns at once. For request 99 the receiver is removed,
        // but the activity is not finished here.
        if (resultCode != -1) {
            LOG.debug("WifiConnectionActivity", "onActivityResult user cancelled?");
            return;
        }
        if (requestCode == 99) {
            this.removeWifiBroadcastReceiver();
            LOG.debug("WifiConnectionActivity", "onActivityResult() finish this activity, is it finishing? " + this.isFinishing());
            return;
        }
    }

    @Override
    public void onBackPressed() {
        // The receiver is removed even when there is no return intent. In that case super is not
        // called, so the activity stays open without broadcasts until it resumes again.
        this.removeWifiBroadcastReceiver();
        LOG.info("WifiConnectionActivity", "onBackPressed: this intent=" + this.getIntent());
        final Intent returnIntent = (Intent) this.getIntent().getParcelableExtra("com.zenlerio.jio.jioswitch.return_to_activity");
        if (returnIntent != null) {
            returnIntent.addFlags(536870912);
        }
        LOG.debug("WifiConnectionActivity", "onBackPressed: return intent=" + returnIntent);
        if (returnIntent != null) {
            // Posted so that the start, transition and finish run after onBackPressed returns.
            this.handler3.post((Runnable) new Runnable() {
                @Override
                public void run() {
                    WifiConnectionActivity.this.startActivity(returnIntent);
                    WifiConnectionActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    WifiConnectionActivity.this.finish();
                }
            });
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.info("WifiConnectionActivity", "onCreate");
        this.setContentView(R.layout.activity_fragment);
        this.getWindow().addFlags(128);
        final Bundle extras = this.getIntent().getExtras();
        // With no extras at all, peerType3 and transferType4 stay 0 and openNetworksAccepted stays
        // false. With extras but missing keys they become -1, -1 and false.
        if (extras != null) {
            this.peerType3 = extras.getInt("com.zenlerio.jio.jioswitch.peer_type", -1);
            this.transferType4 = extras.getInt("com.zenlerio.jio.jioswitch.transfer_type", -1);
            this.openNetworksAccepted = extras.getBoolean("com.zenlerio.jio.jioswitch.open_networks_accepted", false);
            LOG.debug("WifiConnectionActivity", "onCreate: mPeerType? " + this.peerType3 + ", mTransferType=" + this.transferType4 + ", mOpenNetworksAccepted? " + this.openNetworksAccepted);
            final Object nextActivityObject = extras.get("com.zenlerio.jio.jioswitch.NEXT_ACTIVITY");
            LOG.debug("WifiConnectionActivity", "onCreate: next activity " + nextActivityObject);
            if (nextActivityObject != null && nextActivityObject instanceof Intent) {
                final Intent nextActivityIntent = (Intent) nextActivityObject;
            }
        }
        // Read on every create, whatever the extras hold.
        this.localKey = JioReplicationClient.getDefaultDevice().getDisplayName(false);
    }

    @Override
    protected void onDestroy() {
        LOG.debug("WifiConnectionActivity", "onDestroy");
        super.onDestroy();
        // A rescan thread still waiting sees the cleared flag and requests no more scans.
        this.continueScanning = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG.info("WifiConnectionActivity", "onPause");
        // Pausing stops broadcasts and list refreshes; continueScanning stays set until onStop, so
        // a thread already waiting may still request one scan.
        this.removeWifiBroadcastReceiver();
        this.resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.info("WifiConnectionActivity", "onResume");
        this.resumed = true;

        // Order matters: initWifiScanning assigns wifiManager before the receiver and showWifiList
        // use it, and the hotspot is turned off before scanning starts.
        this.disableHotspot();
        JioSwitchApplication.acquireWifiLock();
        this.initWifiScanning();
        this.initWifiBroadcastReceiver();

        this.showWifiList();
        LOG.info("WifiConnectionActivity", "onResume DONE");
    }

    @Override
    protected void onStart() {
        super.onStart();
        LOG.info("WifiConnectionActivity", "onStart");
    }

    @Override
    protected void onStop() {
        LOG.debug("WifiConnectionActivity", "onStop");
        super.onStop();
        this.continueScanning = false;
    }

    /**
     * The dialog tag must match the one onPasswordEntered looks up to dismiss it.
     */
    public void loginToSelectedNetwork() {
        if (this.selectedNetwork == null) {
            LOG.error("WifiConnectionActivity", "loginToSelectedNetwork: ERROR can't log in to unknown network");
            return;
        }
        final String ssid = this.selectedNetwork.getSsid();
        LOG.debug("WifiConnectionActivity", "loginToSelectedNetwork(" + ssid + ")");
        final WifiPasswordDialog dialog = WifiPasswordDialog.newInstance(ssid);
        dialog.show(this.getSupportFragmentManager(), "WifiPasswordInputDialogFragment");
    }

    /**
     * A network counts as usable if it is connected, has a saved configuration id, or is a device
     * hotspot. An unknown network with none of these goes to the password dialog.
     */
    private boolean isUsableNetwork(final WifiNetwork network) {
        LOG.error("WifiConnectionActivity", "isUsableNetwork: " + network.getSsid() + ", connected? " + network.isConnected() + ", known? " + network.hasNetworkId() + ", device hotspot? " + network.isHotspot());
        return network.isConnected() || network.hasNetworkId() || network.isHotspot();
    }

    private Fragment createWifiListFragment(final WifiInfo connectedWifiInfo) {
        LOG.info("WifiConnectionActivity", "createWifiListFragment: connectedWifiInfo=" + connectedWifiInfo);
        WifiNetworkListFragment fragment = null;
        fragment = WifiNetworkListFragment.newInstance(connectedWifiInfo, this.getAvailableWifiNetworks(this.openNetworksAccepted), localKey, selectedNetwork);

        return fragment;
    }

    /**
     * Example: "\"Home\"" becomes "Home", and "<unknown ssid>" becomes null. A null WifiInfo or a
     * null SSID gives null. The replace removes every quote character, including any inside the
     * name.
     */
    private String getConnectedSsid(final WifiInfo connectedWifiInfo) {
        if (connectedWifiInfo != null) {
            String ssid = connectedWifiInfo.getSSID();
            if (ssid == null) {
                return ssid;
            }
            ssid = ssid.replace("\"", "");
            if (ssid.equals("<unknown ssid>")) {
                ssid = null;
            }
            return ssid;
        }
        return null;
    }

    /**
     * A device hotspot returns early without refreshing the list. A saved network is enabled with
     * disableOthers set to true. A connected network without a saved id (-1) gets no enable call.
     * Any path that does not return early ends with a list rebuild.
     */
    @Override
    public void onNetworkSelected(final WifiNetwork network) {
        this.selectedNetwork = network;
        if (this.isUsableNetwork(network)) {
            boolean enabled = false;
            LOG.debug("WifiConnectionActivity", "onNetworkSelected(" + network + ")");
            this.connectionAttempts = 0;
            if (network.isHotspot()) {
                LOG.debug("WifiConnectionActivity", "onNetworkSelected(" + network + ") have selected a device hotspot");
                return;
            } else {

                LOG.debug("WifiConnectionActivity", "onNetworkSelected(" + network.getSsid() + ") enable ID " + network.getNetworkId());
                final int netId = network.getNetworkId();
                if (netId >= 0) {
                    enabled = this.wifiManager.enableNetwork(netId, true);
                }
                LOG.debug("WifiConnectionActivity", "onNetworkSelected(" + network.getSsid() + ") enabled? " + (enabled ? "YES - START REPLICATION NOW?" : "NO - need to enable network?"));
            }
        } else {
            this.loginToSelectedNetwork();
        }


        this.showWifiList();
        LOG.debug("WifiConnectionActivity", "onNetworkSelected(" + network + ") DONE");
    }

    /**
     * A null name or password only dismisses the dialog. An empty name or password leaves the
     * dialog open and shows the failure toast, since networkId stays -1. Otherwise the dialog is
     * dismissed and a pre-shared-key configuration is added. addNetwork returning -1 also shows
     * the toast; success saves the configuration and enables the network, disconnecting from
     * others.
     */
    @Override
    public void onPasswordEntered(final String networkName, final String password) {
        LOG.debug("WifiConnectionActivity", "onPasswordEntered() for " + networkName);
        if (networkName == null || password == null) {
            final Fragment f = this.getSupportFragmentManager().findFragmentByTag("WifiPasswordInputDialogFragment");
            if (f != null) {
                ((WifiPasswordDialog) f).dismiss();
            }
            return;
        }
        int networkId = -1;
        if (networkName.length() > 0 && password.length() > 0) {
            final Fragment f2 = this.getSupportFragmentManager().findFragmentByTag("WifiPasswordInputDialogFragment");
            if (f2 != null) {
                ((WifiPasswordDialog) f2).dismiss();
            }
            final WifiConfiguration wc = new WifiConfiguration();
            // WifiConfiguration expects the SSID and an ASCII pre-shared key wrapped in double
            // quotes, as returned by getConfiguredNetworks.
            wc.SSID = "\"" + networkName + "\"";
            wc.preSharedKey = "\"" + password + "\"";
            wc.status = WifiConfiguration.Status.ENABLED;
            networkId = this.wifiManager.addNetwork(wc);
            LOG.info("WifiConnectionActivity", "onPasswordEntered() added network " + networkName + "? " + (networkId != -1));
        }
        if (networkId != -1) {
            final boolean added = this.wifiManager.saveConfiguration();
            LOG.debug("WifiConnectionActivity", "onPasswordEntered() saved network configuration? " + added);
            final boolean enable = this.wifiManager.enableNetwork(networkId, true);
            LOG.debug("WifiConnectionActivity", "onPasswordEntered(" + networkName + ") enable called? " + enable);
        } else {
            Toast.makeText(this, (CharSequence) ("Failed to connect to " + networkName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saved SSIDs are quoted, so the scan SSID is wrapped before comparing. A config with a null
     * BSSID matches any access point of that SSID, while one with a BSSID matches only that access
     * point. The first match wins, and -1 is returned for null or empty input or no match.
     */
    private int findNetworkId(final ArrayList<WifiConfiguration> configuredNetworks, final ScanResult networkToFind) {
        int networkId = -1;
        if (configuredNetworks == null || configuredNetworks.isEmpty() || networkToFind == null) {
            return networkId;
        }
        for (final WifiConfiguration config : configuredNetworks) {
            final String quotedSSID = "\"" + networkToFind.SSID + "\"";
            if (config.SSID.equals(quotedSSID)) {
                if (config.BSSID != null && !config.BSSID.equals(networkToFind.BSSID)) {
                    continue;
                }
                networkId = config.networkId;
                break;
            }
        }
        return networkId;
    }


    /**
     * Linear search by SSID; the position comes from indexOf, which uses WifiNetwork.equals.
     * Returns -1 when the SSID is absent, which makes getAvailableWifiNetworks append the network.
     */
    private int indexOfNetwork(final WifiNetwork newNetwork, final ArrayList<WifiNetwork> networks) {
        for (final WifiNetwork network : networks) {
            if (network.getSsid().equals(newNetwork.getSsid())) {
                final int index = networks.indexOf(network);
                return index;
            }
        }
        return -1;
    }


}
