/*
 * Shows a continuously refreshed list of nearby Wi-Fi access points, connects the device to the
 * one the user picks, and returns that SSID to the calling activity as its result. On resume, the
 * activity checks permissions (on Marshmallow and above) and then location. Only after both pass
 * does continueOnResume register receivers and start scanning. Each scan-results broadcast
 * rebuilds the list fragment through showWifiList and parseAvailableWifiNetworks, and schedules
 * another scan three seconds later while continueScanning is set. A pick arrives in
 * onNetworkSelected and goes to handleNetworkSelection. Connection work runs on a named worker
 * thread guarded by a static flag, and handleNetworkConnectionChange calls
 * finishWithSelectedNetwork once the chosen SSID is reported connected.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.ThreadManager;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.model.WifiNetwork;
import com.zenlerio.jio.jioswitch.ui.fragments.AlertDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.WifiNetworkListFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.WifiPasswordDialog;
import com.zenlerio.jio.jioswitch.utils.AnalyticsEventSender;
import com.zenlerio.jio.jioswitch.utils.BoxNetworkController;
import com.zenlerio.jio.jioswitch.utils.HotspotNetworkController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ThirdPartyWiFiActivity extends JioBaseActivity implements WifiNetworkListFragment.OnNetworkSelectedListener, HotspotNetworkController.HotspotListener, WifiPasswordDialog.OnPasswordEnteredListener {
    private static final FileLogger LOG = FileLogger.getInstance();
    /**
     * Cache of scan records keyed by SSID, so several access points with one name collapse into
     * one entry. Each pass through parseAvailableWifiNetworks restamps the entries it sees, and
     * removeStaleNetworks drops the rest.
     */
    protected HashMap<String, WifiNetwork> scannedNetworks;
    /**
     * Network last picked in the list fragment. Its SSID marks the matching row as selected on
     * every refresh, and it is the network that the connect, password and finish paths act on.
     */
    protected WifiNetwork selectedNetwork;
    /**
     * Receiver for supplicant state changes. It is kept separately from wifiStateReceiver so that
     * unregisterWifiStateBroadcastReceiver can remove it on its own.
     */
    protected BroadcastReceiver wifiApReceiver;
    // set while a connection attempt runs on the worker thread
    private static final AtomicBoolean CONNECTING_TO_NETWORK = new AtomicBoolean(false);
    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult ignores answers
     * carrying any other code.
     */
    final private static int PERMISSION_REQUEST_CODE = 100;
    /**
     * Created with no looper argument while the activity is constructed on the main thread, so
     * everything posted here runs on the main thread, where fragment transactions must happen.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Two filters, one action each. The same receiver is registered once with each filter in
     * initWifiBroadcastReceiver.
     */
    private final IntentFilter stateChangeFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    private final IntentFilter scanResultsFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    /**
     * Display name of the replication client's default device, read in onCreate and passed to
     * every new list fragment.
     */
    private String localDeviceName;
    /**
     * True only between initWifiBroadcastReceiver and the next removeWifiBroadcastReceiver. It
     * keeps repeated removal calls (from onPause, onBackPressed, finish) from unregistering twice.
     */
    private boolean receiverRegistered;
    private BroadcastReceiver wifiStateReceiver;
    /**
     * Keeps the rescan loop in the scan-results handler alive. Clearing it in onStop, onDestroy or
     * finishWithSelectedNetwork stops the loop at its next check after the three-second sleep.
     */
    private boolean continueScanning;
    private WifiManager wifiManager;
    /**
     * Read from the launching intent's extras in onCreate, defaulting to -1 when the key is
     * absent, the same as transferType3.
     */
    private int peerType2;
    /**
     * Written by the Wi-Fi receiver: true after scan results arrive or while the radio is enabling
     * or enabled, false otherwise.
     */
    private boolean wifiAvailable;
    private int transferType3;
    /**
     * Taken from the launching intent in onCreate. It stays false when there are no extras or the
     * key is missing.
     */
    private boolean openNetworksAccepted;
    /**
     * Counts CONNECTING network-state broadcasts received while this receiver is registered.
     */
    private int connectionAttempts;
    /**
     * Set in onResume and cleared in onPause. showWifiList and enforceAccessLocation do nothing
     * while it is false, so no fragment work is posted for a paused screen.
     */
    private boolean resumed;

    static {
        AnalyticsEventSender.getInstance();
    }

    /**
     * Start gate after permissions are settled. With location off, a non-cancelable warning is
     * shown and no scanning or receivers start until a later pass finds location on. With location
     * on, any earlier warning is dismissed first.
     */
    private void checkLocationThenStart() {
        if (!isLocationEnabled()) {
            showLocationRequiredWarning();
        } else {
            hideLocationRequiredWarning();
            continueOnResume();
        }
    }

    /**
     * Checks coarse location and change-network-state. Only what the base's getPermissionsRequired
     * returns is requested; the answer comes back through onRequestPermissionsResult with
     * PERMISSION_REQUEST_CODE.
     */
    @TargetApi(23)
    private void checkPermissions() {
        LOG.info("ThirdPartyWifiActivity", "checkPermissions: run started");
        ArrayList<String> permissionsToCheck = new ArrayList<>();

        permissionsToCheck.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionsToCheck.add(Manifest.permission.CHANGE_NETWORK_STATE);

        LOG.info("ThirdPartyWifiActivity", "checkPermissions: permissionsToCheck " + permissionsToCheck);
        final String[] permissionsRequired = getPermissionsRequired(permissionsToCheck);
        LOG.info("ThirdPartyWifiActivity", "checkPermissions: permissionsRequired " + Arrays.toString(permissionsRequired));

        // An empty array means both are already granted, so the location check runs at once
        // instead of waiting for a permission callback.
        if (permissionsRequired.length > 0) {
            Runnable requestPermissions = new Runnable() {
                @Override
                public void run() {
                    LOG.info("ThirdPartyWifiActivity", "checkPermissions: we require " + permissionsRequired.length + " permissions");
                    requestPermissions(permissionsRequired, PERMISSION_REQUEST_CODE);
                }
            };

            // The request is issued from a separate thread. The flow then continues only in
            // onRequestPermissionsResult, not here.
            new Thread(requestPermissions).start();
        } else {
            checkLocationThenStart();
        }
    }

    /**
     * Startup sequence run once location and permissions are satisfied. It holds the application's
     * Wi-Fi lock and registers the supplicant receiver and the base connection listener before
     * scanning begins.
     */
    private void continueOnResume() {
        LOG.info("ThirdPartyWifiActivity", "continueOnResume");
        JioSwitchApplication.acquireWifiLock();
        registerWifiAPBroadcastReceiver();
        registerConnectionListener(true);

        // Order matters: initWifiScanning assigns wifiManager. The receiver checks it for null,
        // but showWifiList and parseAvailableWifiNetworks dereference it directly, so scanning
        // must be set up before those two run.
        initWifiScanning();
        initWifiBroadcastReceiver();
        showWifiList();
    }

    /**
     * Runs on the connect worker thread before connectToNetwork. It drops the current Wi-Fi
     * association so the following enableNetwork starts from an idle radio. It does nothing when
     * Wi-Fi is off.
     */
    private void disconnectAnyNetwork() {
        Context appContext = getApplicationContext();

        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        LOG.debug("ThirdPartyWifiActivity", "disconnectAnyNetwork: is wifi enabled? " + wifiManager.isWifiEnabled());
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        LOG.debug("ThirdPartyWifiActivity", "disconnectAnyNetwork: active network " + connectivityManager.getActiveNetworkInfo());

        if (wifiManager.isWifiEnabled()) {
            // Releases any process-wide network binding first, so traffic is not left tied to the
            // network being dropped.
            unbindProcessFromNetwork();
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int networkId = wifiInfo.getNetworkId();
            LOG.debug("ThirdPartyWifiActivity", "disconnectAnyNetwork: connected SSID \"" + wifiInfo.getSSID() + "" + networkId);

            boolean disconnected = wifiManager.disconnect();
            LOG.debug("ThirdPartyWifiActivity", "disconnectAnyNetwork: after disconnect " + (disconnected ? "called" : "failed") + ", active network " + connectivityManager.getActiveNetworkInfo());
            // getNetworkId returns -1 when no configured network is associated, so disabling is
            // skipped in that case.
            if (networkId >= 0) {
                disconnected = wifiManager.disableNetwork(networkId);
                LOG.debug("ThirdPartyWifiActivity", "disconnectAnyNetwork: disable called? " + disconnected);
            }

            // Polls until the interface reports IP address 0 or no info. With the counter check,
            // at most 11 waits of 50 ms pass (about 550 ms): the twelfth test sees 11 > 10 and
            // breaks, and the code continues whether or not the address was released.
            int safetyCount = 0;
            wifiInfo = wifiManager.getConnectionInfo();
            LOG.debug("ThirdPartyWifiActivity", "disconnectAnyNetwork: wifi connection \"" + (wifiInfo == null ? "-" : wifiInfo.getSSID() + "" + wifiInfo.getSupplicantState()));

            while (wifiInfo != null && wifiInfo.getIpAddress() != 0) {
                if (safetyCount++ > 10) {
                    break;
                }

                // wait requires holding the monitor of this, hence the synchronized block. Nothing
                // here calls notify, so each wait simply times out after 50 ms.
                synchronized (this) {
                    try {
                        wait(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                wifiInfo = wifiManager.getConnectionInfo();
            }
            LOG.error("ThirdPartyWifiActivity", "disconnectAnyNetwork: DONE? \"" + (wifiInfo == null ? "-" : wifiInfo.getSSID() + "" + wifiInfo.getSupplicantState()));
        }
    }

    /**
     * Creates one receiver that handles both network-state and scan-results actions, and sets
     * receiverRegistered so removal happens exactly once.
     */
    private void initWifiBroadcastReceiver() {
        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Broadcasts can arrive after wifiManager is gone or before it is set, so such
                // events are logged and dropped.
                if (wifiManager == null) {
                    LOG.error("ThirdPartyWifiActivity", "initWifiBroadcastReceiver: no wifi manager, ignoring " + action);
                    return;
                }

                if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    LOG.debug("ThirdPartyWifiActivity", "broadcast receiver: got NETWORK_STATE_CHANGED_ACTION");

                    // Reset first, so any state other than enabling or enabled leaves it false.
                    wifiAvailable = false;
                    int wifiState = wifiManager.getWifiState();
                    if ((wifiState == WifiManager.WIFI_STATE_ENABLING) || (wifiState == WifiManager.WIFI_STATE_ENABLED)) {
                        wifiAvailable = true;
                        LOG.debug("ThirdPartyWifiActivity", "broadcast receiver: wifi is available, state: " + (wifiState == WifiManager.WIFI_STATE_ENABLED ? "ENABLED" : "ENABLING"));
                    }
                    if (intent.hasExtra(WifiManager.EXTRA_NETWORK_INFO)) {
                        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        LOG.debug("ThirdPartyWifiActivity", "broadcast receiver: extra info=" + networkInfo.getExtraInfo());
                        LOG.debug("ThirdPartyWifiActivity", "broadcast receiver: connected?" + networkInfo.isConnected());
                        LOG.debug("ThirdPartyWifiActivity", "broadcast receiver: state=" + networkInfo.getState());

                        // Only CONNECTED and CONNECTING trigger a refresh, which lets the list
                        // mark the newly connected row. CONNECTING also bumps connectionAttempts.
                        // DISCONNECTED and other states change nothing here.
                        if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                            LOG.debug("ThirdPartyWifiActivity", "broadcast receiver: show wifi list. should show connected network");
                            showWifiList();
                        } else if (networkInfo.getState().equals(NetworkInfo.State.CONNECTING)) {
                            showWifiList();
                            connectionAttempts++;
                            LOG.debug("ThirdPartyWifiActivity", "broadcast receiver: mConnectionAttempts=" + connectionAttempts);
                        }
                    }
                } else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    LOG.debug("ThirdPartyWifiActivity", "broadcast receiver: got SCAN_RESULTS_AVAILABLE_ACTION mContinueScanning? " + (continueScanning ? "YES" : ""));

                    // Each scan-results broadcast rebuilds the list from the fresh results via
                    // showWifiList.
                    wifiAvailable = true;
                    showWifiList();

                    // Continuous scanning: a short-lived thread sleeps 3000 ms, then requests
                    // another scan, whose results broadcast lands here again. Each cycle rechecks
                    // continueScanning after the sleep, so clearing the flag ends the loop within
                    // about three seconds.
                    if (continueScanning) {
                        Runnable scanAgain = new Runnable() {
                            @Override
                            public void run() {
                                sleepQuietly(3000);
                                LOG.debug("ThirdPartyWifiActivity", "broadcast receiver: scan again? " + continueScanning);
                                if (continueScanning) {
                                    boolean requested = wifiManager.startScan();
                                    LOG.debug("ThirdPartyWifiActivity", "broadcast receiver: scan requested? " + requested);
                                }
                            }
                        };

                        new Thread(scanAgain).start();
                    }
                }
            }
        };

        // Registered once per filter. A single unregisterReceiver call later removes every filter
        // registered for this receiver.
        registerReceiver(wifiStateReceiver, stateChangeFilter);
        registerReceiver(wifiStateReceiver, scanResultsFilter);
        receiverRegistered = true;
    }

    private void initWifiScanning() {
        LOG.debug("ThirdPartyWifiActivity", "initWifiScanning");

        continueScanning = true;
        Context appContext = getApplicationContext();
        wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        boolean requested = wifiManager.startScan();
        LOG.debug("ThirdPartyWifiActivity", "initWifiScanning: scan requested? " + requested);
    }

    /**
     * Removes the combined state/scan receiver. Exceptions from unregistering are swallowed, and
     * the field is nulled either way, so the method can be called from several teardown paths.
     */
    private void removeWifiBroadcastReceiver() {
        LOG.info("ThirdPartyWifiActivity", "removeWifiBroadcastReceiver");
        if (receiverRegistered) {
            try {
                LOG.debug("ThirdPartyWifiActivity", "removeWifiBroadcastReceiver: unregisterReceiver " + wifiStateReceiver);
                unregisterReceiver(wifiStateReceiver);
            } catch (Exception ignore) {
            }
            receiverRegistered = false;
        }
        wifiStateReceiver = null;
    }

    /**
     * Queues a rebuild of the network list fragment on the main thread. It returns at once while
     * the activity is not resumed.
     */
    private void showWifiList() {
        if (!resumed) {
            return;
        }
        LOG.error("ThirdPartyWifiActivity", "showWifiList");

        mainHandler.post(new Runnable() {
            // These field initializers run when the Runnable is constructed, on the calling
            // thread, so the connection info is captured at posting time rather than when run
            // executes.
            WifiInfo connectedWifiInfo = wifiManager.getConnectionInfo();
            FragmentManager fragmentManager = getSupportFragmentManager();

            @Override
            public void run() {
                // Flushes earlier queued commits, so findFragmentById sees a fragment added by a
                // previous post instead of adding a second one.
                fragmentManager.executePendingTransactions();
                Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                LOG.debug("ThirdPartyWifiActivity", "showWifiList: connectedWifiInfo=" + connectedWifiInfo);
                LOG.debug("ThirdPartyWifiActivity", "showWifiList: fragment=" + fragment + ", fragment is resumed? " + (fragment == null ? "-" : fragment.isResumed()));

                final Fragment wifiListFragment = createWifiListFragment(connectedWifiInfo);
                // First call adds the fragment and puts it on the back stack. Later calls replace
                // the visible fragment with a freshly built one. If a fragment exists but is not
                // visible, nothing is changed and an empty transaction is committed.
                if (fragment == null) {
                    transaction.add(R.id.fragment_container, wifiListFragment);
                    transaction.addToBackStack(null);
                } else {
                    if (fragment.isVisible()) {
                        transaction.replace(R.id.fragment_container, wifiListFragment);
                    } else {
                        LOG.error("ThirdPartyWifiActivity", "showWifiList: SHOW WHEN?");
                    }
                }
                transaction.commit();
                LOG.error("ThirdPartyWifiActivity", "showWifiList: DONE");
            }
        });
        LOG.error("ThirdPartyWifiActivity", "showWifiList: REQUESTED");
    }

    /**
     * Handles the coarse-location answer. On grant, startup continues through
     * checkLocationThenStart. On refusal, the permission is recorded as critical and a retry
     * dialog is shown.
     */
    private void enforceAccessLocation(final int result) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            LOG.error("ThirdPartyWifiActivity", "enforceAccessLocation: CHECK LOCATION IS ENABLED NOW");
            // the prompt pauses the screen: while paused, the onResume that follows checks and starts
            if (resumed) {
                checkLocationThenStart();
            }
        } else {
            LOG.error("ThirdPartyWifiActivity", "enforceAccessLocation: CANNOT START WIFI");

            // Of the two listeners, the first calls enforceCriticalPermissions and the second
            // re-runs checkPermissions, which requests again.
            addCriticalPermission(R.string.permission_access_location);
            String message = getString(R.string.location_denied_message);

            showMessageWithRetry(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            enforceCriticalPermissions();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkPermissions();
                        }
                    }
            );
        }
    }

    /**
     * Dismisses the dialog shown by showLocationRequiredWarning, found through the shared
     * "LocationRequired" tag. It does nothing if no such fragment exists.
     */
    protected void hideLocationRequiredWarning() {

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("LocationRequired");
        LOG.debug("ThirdPartyWifiActivity", "hideLocationRequiredWarning: " + fragment + ", resumed? " + (fragment == null ? "-" : fragment.isResumed()) + ", visible? " + isVisible);
        if (fragment != null) {
            ((AlertDialogFragment) fragment).dismiss();
            LOG.debug("ThirdPartyWifiActivity", "hideLocationRequiredWarning");
        }
    }


    /**
     * On KitKat and later, reads the secure LOCATION_MODE setting. Earlier versions treat a
     * non-empty allowed-providers string as enabled. The LocationManager is only used for logging.
     */
    protected boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        LOG.debug("ThirdPartyWifiActivity", "isLocationEnabled: locationManager=" + locationManager);
        LOG.debug("ThirdPartyWifiActivity", "isLocationEnabled: all providers " + locationManager.getAllProviders());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Starts at OFF, so a missing setting (SettingNotFoundException) makes the method
            // return false.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        } else {
            // For example, "gps,network" yields true, while null or "" yields false.
            String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Registers the supplicant-state receiver. An existing one is unregistered first through
     * unregisterWifiStateBroadcastReceiver, which works on wifiApReceiver, so at most one is
     * active at a time.
     */
    void registerWifiAPBroadcastReceiver() {
        if (wifiApReceiver != null) {
            LOG.debug("ThirdPartyWifiActivity", "ThirdPartyWiFiActivity.registerWifiAPBroadcastReceiver: already registered " + wifiApReceiver);
            unregisterWifiStateBroadcastReceiver();
        }

        wifiApReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                    LOG.debug("WifiReceiver", ">>>>SUPPLICANT_STATE_CHANGED_ACTION<<<<<<");
                    SupplicantState supState;
                    supState = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    // Every branch of this switch only logs the new supplicant state; the outcome
                    // of a connect attempt is decided elsewhere.
                    switch (supState) {
                        case ASSOCIATED:
                            LOG.info("SupplicantState", "ASSOCIATED");
                            break;
                        case ASSOCIATING:
                            LOG.info("SupplicantState", "ASSOCIATING");
                            break;
                        case AUTHENTICATING:
                            LOG.info("SupplicantState", "Authenticating...");
                            break;
                        case COMPLETED:
                            LOG.info("SupplicantState", "Connected");
                            break;
                        case DISCONNECTED:
                            LOG.info("SupplicantState", "Disconnected");
                            break;
                        case DORMANT:
                            LOG.info("SupplicantState", "DORMANT");
                            break;
                        case FOUR_WAY_HANDSHAKE:
                            LOG.info("SupplicantState", "FOUR_WAY_HANDSHAKE");
                            break;
                        case GROUP_HANDSHAKE:
                            LOG.info("SupplicantState", "GROUP_HANDSHAKE");
                            break;
                        case INACTIVE:
                            LOG.info("SupplicantState", "INACTIVE");
                            break;
                        case INTERFACE_DISABLED:
                            LOG.info("SupplicantState", "INTERFACE_DISABLED");
                            break;
                        case INVALID:
                            LOG.info("SupplicantState", "INVALID");
                            break;
                        case SCANNING:
                            LOG.info("SupplicantState", "SCANNING");
                            break;
                        case UNINITIALIZED:
                            LOG.info("SupplicantState", "UNINITIALIZED");
                            break;
                        default:
                            LOG.info("SupplicantState", "Unknown");
                            break;
                    }
                    // Defaults to -1 when the extra is absent, so only an explicit authentication
                    // error reaches the failure handling.
                    int supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                    if (supl_error == WifiManager.ERROR_AUTHENTICATING) {
                        LOG.info("ERROR_AUTHENTICATING", "ERROR_AUTHENTICATING!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        if (selectedNetwork != null) {
                            showMessage("Failed to connect to " + selectedNetwork.getSsid(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            // Deletes the stored configuration for the selected network after a
                            // failed authentication, so later scans find no configured id for that
                            // SSID.
                            wifiManager.removeNetwork(selectedNetwork.getNetworkId());
                        }
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(wifiApReceiver, intentFilter);
    }

    /**
     * Shows a non-cancelable dialog asking the user to turn location on. It returns early when the
     * base reports the activity as not visible, and builds the dialog on the main thread through
     * mainHandler.
     */
    protected void showLocationRequiredWarning() {
        if (!isVisible) {
            return;
        }
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment fragment = fragmentManager.findFragmentByTag("LocationRequired");
        // A visible fragment with the "LocationRequired" tag means the dialog is already up, so
        // repeated resumes do not stack copies.
        if (fragment != null && fragment.isVisible()) {
            LOG.debug("ThirdPartyWifiActivity", "showLocationRequiredWarning: " + fragment + " is already showing");
        } else {
            mainHandler.post(new Runnable() {
                                 @Override
                                 public void run() {
                                     String message = getResources().getString(R.string.location_required_message);

                                     Bundle params = new Bundle();
                                     params.putString("message", message);
                                     params.putInt("button", R.string.launch_location_source_settings);

                                     AlertDialogFragment alertDialog = new AlertDialogFragment();
                                     alertDialog.setArguments(params);

                                     // Not cancelable, so back or an outside touch cannot dismiss
                                     // it. It goes away through its own button or through
                                     // hideLocationRequiredWarning.
                                     alertDialog.setCancelable(false);
                                     // show throws IllegalStateException when the fragment manager
                                     // has already saved its state. That case is only logged, and
                                     // no dialog appears.
                                     try {
                                         alertDialog.show(fragmentManager, "LocationRequired");
                                     } catch (IllegalStateException e) {
                                         LOG.debug("ThirdPartyWifiActivity", "Problem in showing showLocationRequiredWarning dialog");
                                     }
                                     LOG.debug("ThirdPartyWifiActivity", "showLocationRequiredWarning");
                                 }
                             }
            );
        }
    }

    /**
     * Unregisters the supplicant receiver from registerWifiAPBroadcastReceiver, swallowing errors,
     * and clears the field so a second call does nothing.
     */
    void unregisterWifiStateBroadcastReceiver() {
        LOG.debug("ThirdPartyWifiActivity", "ThirdPartyWiFiActivity.unregisterWifiStateBroadcastReceiver: mWifiStateBroadcastReceiver=" + wifiApReceiver);
        if (wifiApReceiver != null) {
            try {
                unregisterReceiver(wifiApReceiver);
                LOG.debug("ThirdPartyWifiActivity", "ThirdPartyWiFiActivity.unregisterWifiStateBroadcastReceiver: unregisterReceiver DONE?");
            } catch (Exception e) {
            }
            wifiApReceiver = null;
        }
    }

    /**
     * Base-class callback on connectivity change. When the base's currentNetworkStatus reports
     * connected and its network name equals the selected SSID, the selection is marked connected
     * and the activity finishes with it. Otherwise nothing changes here.
     */
    @Override
    protected void handleNetworkConnectionChange() {
        LOG.debug("ThirdPartyWifiActivity", "handleNetworkConnectionChange is on device hotspot? " + isOnHotspot);
        LOG.debug("ThirdPartyWifiActivity", "handleNetworkConnectionChange mIsConnected? " + isOnMobileData);
        LOG.debug("ThirdPartyWifiActivity", "handleNetworkConnectionChange mCurrentNetworkStatus=" + currentNetworkStatus);
        LOG.debug("ThirdPartyWifiActivity", "handleNetworkConnectionChange mSelectedNetwork.isConnected? " + (selectedNetwork != null && selectedNetwork.isConnected()));

        LOG.error("ThirdPartyWifiActivity", "handleNetworkConnectionChange: mSelectedNetwork=" + selectedNetwork);
        if (selectedNetwork != null) {
            LOG.error("ThirdPartyWifiActivity", "handleNetworkConnectionChange: mCurrentNetworkStatus=" + currentNetworkStatus);
            if (currentNetworkStatus.isConnected() && currentNetworkStatus.getNetworkName().equals(selectedNetwork.getSsid())) {
                selectedNetwork.setConnected(true);
                finishWithSelectedNetwork(selectedNetwork);
            }
        }
        LOG.debug("ThirdPartyWifiActivity", "handleNetworkConnectionChange create or refresh list");
    }

    /**
     * Merges the current scan results into scannedNetworks and returns the live entries. With
     * includeAllNetworks false, only names matched by the box or hotspot controllers are kept.
     */
    protected ArrayList<WifiNetwork> parseAvailableWifiNetworks(boolean includeAllNetworks) {
        if (scannedNetworks == null) {
            scannedNetworks = new HashMap<>();
        }
        // Returns null, not an empty list, when Wi-Fi is off. Callers such as
        // createWifiListFragment pass that null straight on.
        if (!wifiManager.isWifiEnabled()) {
            return null;
        }
        ArrayList<ScanResult> scanResults = (ArrayList<ScanResult>) wifiManager.getScanResults();
        // With no results, the cache is left untouched and an empty list is returned, so nothing
        // is aged out on an empty scan.
        if (scanResults == null || scanResults.isEmpty()) {
            LOG.error("ThirdPartyWifiActivity", "parseAvailableWifiNetworks: no scan results");
            return new ArrayList<>();
        }
        ArrayList<WifiConfiguration> configuredNetworks = (ArrayList<WifiConfiguration>) wifiManager.getConfiguredNetworks();
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        String connectedSsid = getConnectedSsid(connectionInfo);
        LOG.debug("ThirdPartyWifiActivity", "parseAvailableWifiNetworks: connectedWifiSSID=" + connectedSsid + ", ip address=" + connectionInfo.getIpAddress());
        // Every record touched in this pass gets this one timestamp. removeStaleNetworks later
        // uses it as the cutoff.
        long timestamp = System.currentTimeMillis();

        for (ScanResult scanResult : scanResults) {
            // Results without an SSID (hidden networks) are skipped, since the cache is keyed by
            // name.
            if (TextUtils.isEmpty(scanResult.SSID)) {
                continue;
            }
            WifiNetwork wifiNetwork = new WifiNetwork();
            wifiNetwork.readScanResult(scanResult);
            wifiNetwork.setTimestamp(timestamp);
            boolean isBox = BoxNetworkController.isBoxNetwork(scanResult.SSID);
            boolean isHotspot = HotspotNetworkController.isMatchingSsid(scanResult.SSID);

            if (isBox || isHotspot || includeAllNetworks) {
                wifiNetwork.setBox(isBox);
                wifiNetwork.setHotspot(isHotspot);
                wifiNetwork.setNetworkId(findConfiguredNetworkId(configuredNetworks, scanResult));
                // connectedSsid is already unquoted and null when unknown, so this is a plain name
                // comparison against the raw scan SSID.
                wifiNetwork.setConnected(scanResult.SSID.equals(connectedSsid));

                // Carries the user's current selection into the fresh record, so the rebuilt list
                // keeps the same row highlighted.
                if (wifiNetwork.isSameSsid(selectedNetwork)) {
                    LOG.debug("ThirdPartyWifiActivity", "parseAvailableWifiNetworks: " + wifiNetwork.getSsid() + " IS SELECTED");
                    wifiNetwork.setSelected(true);
                    if (wifiNetwork.isConnected()) {
                        LOG.error("ThirdPartyWifiActivity", "parseAvailableWifiNetworks: " + wifiNetwork.getSsid() + " IS SELECTED AND IS CONNECTED ... ENABLE CONTINUE");
                    }
                }

                String ssid = wifiNetwork.getSsid();
                // Duplicate SSIDs keep the stronger record as judged by isWeakerThan. A weaker new
                // sighting still refreshes the kept record's timestamp and selected flag, so the
                // name is not aged out by removeStaleNetworks.
                if (scannedNetworks.containsKey(ssid)) {
                    WifiNetwork existingRecord = scannedNetworks.get(ssid);
                    if (!wifiNetwork.isWeakerThan(existingRecord)) {
                        scannedNetworks.put(ssid, wifiNetwork);
                    } else {
                        existingRecord.setSelected(wifiNetwork.isSelected());
                        existingRecord.setTimestamp(timestamp);
                        scannedNetworks.put(ssid, existingRecord);
                    }
                } else {
                    scannedNetworks.put(ssid, wifiNetwork);
                }
            }
        }
        // Entries not seen in this scan keep an older timestamp and are dropped. For example, a
        // scan at t=1000 sees A and B, and a scan at t=2000 sees only A, so B (1000 < 2000) is
        // removed.
        return removeStaleNetworks(timestamp);
    }

    /**
     * Opens the password prompt under the "WifiPasswordInputDialogFragment" tag. onPasswordEntered
     * uses the same tag to find and dismiss it.
     */
    public void showWifiPasswordDialog(String selectedNetworkSsid) {
        WifiPasswordDialog dialog = WifiPasswordDialog.newInstance(selectedNetworkSsid);
        dialog.show(getSupportFragmentManager(), "WifiPasswordInputDialogFragment");
    }

    /**
     * Only RESULT_OK results are acted on. Any other result code returns immediately, whatever the
     * request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG.debug("ThirdPartyWifiActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");

        if (resultCode != RESULT_OK) {
            LOG.debug("ThirdPartyWifiActivity", "onActivityResult user cancelled?");
            return;
        }

        // Request code 99 drops the state/scan receiver. Request code 101 re-runs the permission
        // check.
        switch (requestCode) {
            case 99:
                removeWifiBroadcastReceiver();
                LOG.debug("ThirdPartyWifiActivity", "onActivityResult() finish this activity, is it finishing? " + isFinishing());
                break;

            case 101:
                checkPermissions();
                break;
        }
    }

    /**
     * Chooses the result before finishing. Unlike finishWithSelectedNetwork, it does not call the
     * superclass back handling.
     */
    @Override
    public void onBackPressed() {
        String connectedSsid = wifiManager == null ? null : getConnectedSsid(wifiManager.getConnectionInfo());
        LOG.debug("ThirdPartyWifiActivity", "onBackPressed: connectedWifiSSID=" + connectedSsid);

        // A selected network produces a result only if it is connected. Otherwise no setResult
        // happens on this path, and the activity's default result stays in place.
        if (selectedNetwork != null) {
            if (selectedNetwork.isConnected()) {
                Intent retIntent = new Intent();
                Bundle bundle = getIntent().getExtras();

                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putString("com.zenlerio.jio.jioswitch.ssid", selectedNetwork.getSsid());
                retIntent.putExtras(bundle);
                setResult(RESULT_OK, retIntent);
            }
        } else if (connectedSsid == null || connectedSsid.equalsIgnoreCase("")) {
            setResult(RESULT_OK);
        } else {
            Intent retIntent = new Intent();
            Bundle bundle = getIntent().getExtras();

            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putString("com.zenlerio.jio.jioswitch.ssid", connectedSsid);
            retIntent.putExtras(bundle);
            setResult(RESULT_OK, retIntent);
        }

        LOG.info("ThirdPartyWifiActivity", "onBackPressed: this intent=" + getIntent());
        // Teardown mirrors finishWithSelectedNetwork: bind Wi-Fi, drop the receiver and the base
        // connection listener, then finish.
        enforceWifiBind();
        removeWifiBroadcastReceiver();
        unregisterConnectionListener();
        finish();
    }

    /**
     * Sets up the content view and keeps the screen on while networks are listed. It reads the
     * launch options from the intent extras, defaulting when the extras are absent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.info("ThirdPartyWifiActivity", "onCreate");
        setContentView(R.layout.activity_fragment);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            peerType2 = bundle.getInt("com.zenlerio.jio.jioswitch.peer_type", -1);
            transferType3 = bundle.getInt("com.zenlerio.jio.jioswitch.transfer_type", -1);
            openNetworksAccepted = bundle.getBoolean("com.zenlerio.jio.jioswitch.open_networks_accepted", false);
            LOG.debug("ThirdPartyWifiActivity", "onCreate: mPeerType? " + peerType2 + ", mTransferType=" + transferType3 + ", mOpenNetworksAccepted? " + openNetworksAccepted);

            Object intentObject = bundle.get("com.zenlerio.jio.jioswitch.NEXT_ACTIVITY");
            LOG.debug("ThirdPartyWifiActivity", "onCreate: next activity " + intentObject);
            if (intentObject != null) {
                if (intentObject instanceof Intent) {
                    Intent nextIntent = (Intent) intentObject;
                }
            }
        }
        // Resolved once here and then reused for every list fragment created by showWifiList.
        localDeviceName = JioReplicationClient.getDefaultDevice().getDisplayName(false);
    }

    @Override
    protected void onDestroy() {
        LOG.debug("ThirdPartyWifiActivity", "onDestroy");
        super.onDestroy();
        // Clearing the flag here and in onStop ends the rescan loop. The thread already sleeping
        // sees the change after its 3000 ms pause.
        continueScanning = false;
    }

    /**
     * Both receivers are removed on every pause, and onResume re-registers them through the start
     * sequence. Clearing resumed stops later showWifiList posts.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LOG.info("ThirdPartyWifiActivity", "onPause");
        unregisterWifiStateBroadcastReceiver();
        removeWifiBroadcastReceiver();
        resumed = false;
    }

    /**
     * Reacts only to PERMISSION_REQUEST_CODE. permissions and grantResults are parallel arrays, so
     * index i pairs each name with its result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LOG.info("ThirdPartyWifiActivity", "onRequestPermissionsResult: permissions: " + Arrays.toString(permissions));
        LOG.info("ThirdPartyWifiActivity", "onRequestPermissionsResult: grantResults: " + Arrays.toString(grantResults));

        if (requestCode == PERMISSION_REQUEST_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];
                switch (permission) {
                    // Only the location answer affects the flow. The network-state answer is just
                    // logged.
                    case Manifest.permission.ACCESS_COARSE_LOCATION:
                        enforceAccessLocation(result);
                        break;

                    case Manifest.permission.CHANGE_NETWORK_STATE:
                        LOG.info("ThirdPartyWifiActivity", "onRequestPermissionsResult: CHANGE_NETWORK_STATE " + (result == PackageManager.PERMISSION_GRANTED ? "GRANTED" : "REFUSED"));
                        break;
                }
            }
        }
    }

    /**
     * Every resume restarts the gate: the permission check on Marshmallow and above, otherwise the
     * start sequence directly.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LOG.info("ThirdPartyWifiActivity", "onResume");
        // Set before the checks, so showWifiList and enforceAccessLocation treat the screen as
        // active during this resume.
        resumed = true;
        if (isAtLeastMarshmallow()) {
            checkPermissions();
        } else {
            continueOnResume();
        }
        LOG.info("ThirdPartyWifiActivity", "onResume DONE");
    }

    @Override
    protected void onStart() {
        super.onStart();
        LOG.info("ThirdPartyWifiActivity", "onStart");
    }

    @Override
    protected void onStop() {
        LOG.debug("ThirdPartyWifiActivity", "onStop");
        super.onStop();
        continueScanning = false;
    }

    /**
     * Callback from the list fragment. It stores the pick before handleNetworkSelection reads it.
     */
    @Override
    public void onNetworkSelected(WifiNetwork wifiNetwork) {
        selectedNetwork = wifiNetwork;
        handleNetworkSelection();
    }

    /**
     * If a "CONNECT TO NETWORK" thread is still running, the caller blocks on join until it ends,
     * so attempts never overlap. The static flag is raised before the new worker starts, and
     * handleNetworkSelection ignores taps while it is set.
     */
    protected void connectToSelectedNetwork() {
        ThreadManager manager = ThreadManager.getInstance();
        final Thread waitingThread = manager.findThread("CONNECT TO NETWORK");
        if (waitingThread != null) {
            try {
                LOG.debug("ThirdPartyWifiActivity", "connectToSelectedNetwork: currently connecting .. wait for it to complete");
                waitingThread.join();
            } catch (InterruptedException e) {
                LOG.error("ThirdPartyWifiActivity", "connectToSelectedNetwork: " + e.toString());
            }
        }

        CONNECTING_TO_NETWORK.set(true);
        Runnable connect = new Runnable() {
            @Override
            public void run() {
                // On the worker thread, the current association is dropped first and then the
                // selected network is enabled. The flag is cleared when enableNetwork returns, not
                // when the connection completes.
                LOG.debug("ThirdPartyWifiActivity", "connectToSelectedNetwork: " + selectedNetwork.getSsid());
                disconnectAnyNetwork();
                connectToNetwork(selectedNetwork);
                CONNECTING_TO_NETWORK.set(false);
            }
        };
        ThreadManager.getInstance().execute(connect, "CONNECT TO NETWORK");
    }

    /**
     * Decides how to reach the selected network: already connected, then finish at once;
     * configured id known, then connect on the worker; open network, then add a configuration and
     * connect; otherwise ask for a password.
     */
    protected void handleNetworkSelection() {
        if (selectedNetwork == null) {
            LOG.error("ThirdPartyWifiActivity", "handleNetworkSelection: THERE ISN'T A SELECTED NETWORK");
            return;
        }

        // While a worker attempt is in flight, new selections are ignored rather than queued.
        if (CONNECTING_TO_NETWORK.get()) {
            LOG.error("ThirdPartyWifiActivity", "handleNetworkSelection: STILL WAITING ON NETWORK CHANGE");
            return;
        }

        // The selected network is already the connected one, so it is re-enabled and the activity
        // finishes immediately. It does not wait for handleNetworkConnectionChange.
        if (selectedNetwork.isConnected()) {
            LOG.error("ThirdPartyWifiActivity", "handleNetworkSelection: mSelectedNetwork " + selectedNetwork);
            LOG.error("ThirdPartyWifiActivity", "handleNetworkSelection: connected access point selected");
            connectToNetwork(selectedNetwork);
            finishWithSelectedNetwork(selectedNetwork);
        } else if (selectedNetwork.hasNetworkId()) {
            LOG.error("ThirdPartyWifiActivity", "handleNetworkSelection: known access point selected .. " + selectedNetwork.getSsid() + "/" + selectedNetwork.getNetworkId());
            connectToSelectedNetwork();
        } else {
            LOG.error("ThirdPartyWifiActivity", "handleNetworkSelection: not known, not hotspot, and not connected");

            Context appContext = getApplicationContext();
            WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            LOG.debug("ThirdPartyWifiActivity", "handleNetworkSelection: is wifi enabled? " + wifiManager.isWifiEnabled());
            String ssid = selectedNetwork.getSsid();

            int networkId = -1;
            // hasNetworkId() was already false to reach this branch, so a configuration is built
            // only when the network is not secured. A secured one keeps -1 and goes to the
            // password dialog below.
            if (selectedNetwork.hasNetworkId() || !selectedNetwork.isSecured()) {
                WifiConfiguration configuration = new WifiConfiguration();
                // WifiConfiguration expects a plain-text SSID wrapped in double quotes, for
                // example "CafeNet" becomes "\"CafeNet\"".
                configuration.SSID = "\"" + ssid + "\"";

                if (selectedNetwork.isSecured()) {
                    configuration.preSharedKey = "";
                } else {
                    configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                }
                configuration.status = WifiConfiguration.Status.ENABLED;

                // A new configuration has no id, so updateNetwork typically returns -1 and
                // addNetwork then creates it. For example, it might return 7, and then 7 is saved
                // and used.
                networkId = wifiManager.updateNetwork(configuration);
                if (networkId == -1) {
                    LOG.debug("ThirdPartyWifiActivity", "handleNetworkSelection: couldn't update network " + ssid + " - need to add");
                    networkId = wifiManager.addNetwork(configuration);
                }
                LOG.debug("ThirdPartyWifiActivity", "handleNetworkSelection: network " + ssid + " added/updated? " + (networkId != -1));
            }
            LOG.debug("ThirdPartyWifiActivity", "handleNetworkSelection: network=" + ssid + "" + networkId);

            // A valid id is persisted and stored on the selection, then connected on the worker
            // thread. If no configuration could be created, the user is asked for a password
            // instead.
            if (networkId != -1) {
                boolean saved = wifiManager.saveConfiguration();
                LOG.debug("ThirdPartyWifiActivity", "handleNetworkSelection: network configuration saved? " + saved);
                selectedNetwork.setNetworkId(networkId);
                LOG.error("ThirdPartyWifiActivity", "handleNetworkSelection: need to enable network " + selectedNetwork.getSsid() + "/" + selectedNetwork.getNetworkId());
                connectToSelectedNetwork();
            } else {
                showWifiPasswordDialog(selectedNetwork.getSsid());
            }
        }
    }

    /**
     * Base-class hook; this activity has no extra listeners to clear here.
     */
    @Override
    protected void clearListeners() {

    }

    /**
     * Returns no fragment: the list fragment is added later by showWifiList, once scanning has
     * produced results.
     */
    @Override
    protected Fragment createContentFragment() {
        return null;
    }

    /**
     * Runs on the main thread from showWifiList. Building the list calls
     * parseAvailableWifiNetworks(true), so every visible network is offered, and the scan cache is
     * updated as a side effect.
     */
    private Fragment createWifiListFragment(WifiInfo connectedWifiInfo) {
        LOG.info("ThirdPartyWifiActivity", "createWifiListFragment: connectedWifiInfo=" + connectedWifiInfo);
        return WifiNetworkListFragment.newInstance(connectedWifiInfo, parseAvailableWifiNetworks(true), localDeviceName, selectedNetwork);
    }

    /**
     * Resolves the network's current configured id by SSID, because a stored id can be out of date
     * after configurations are added or removed. It falls back to the stored id when the SSID is
     * null or no configuration matches.
     */
    private int getCurrentNetworkId(WifiNetwork wifiNetwork) {
        int networkId = wifiNetwork.getNetworkId();
        String targetSsid = wifiNetwork.getSsid();

        if (targetSsid == null) {
            LOG.debug("ThirdPartyWifiActivity", "getCurrentNetworkId: target network SSID is NULL, ID=" + networkId);
            return networkId;
        }
        LOG.debug("ThirdPartyWifiActivity", "getCurrentNetworkId: target network SSID=" + targetSsid + "" + networkId);
        Context mContext = getApplicationContext();
        WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        List<WifiConfiguration> configs = manager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                // Configured SSIDs are stored quoted, so the quotes are stripped before comparing
                // with the plain name. The first match with a real id (not -1) wins.
                String configSsid = config.SSID.replace("\"", "");
                LOG.debug("ThirdPartyWifiActivity", "getCurrentNetworkId: configured network SSID=" + configSsid + "" + config.networkId);
                if (targetSsid.equals(configSsid) && config.networkId != -1) {
                    networkId = config.networkId;
                    break;
                }
            }
        }

        LOG.debug("ThirdPartyWifiActivity", "getCurrentNetworkId: DONE now network ID = " + networkId);
        return networkId;
    }

    /**
     * Successful exit: scanning and listeners stop first, so no late broadcast rebuilds the list.
     * The caller receives RESULT_OK with the original extras plus the chosen SSID.
     */
    void finishWithSelectedNetwork(WifiNetwork wifiNetwork) {
        continueScanning = false;
        removeWifiBroadcastReceiver();
        unregisterConnectionListener();

        enforceWifiBind();
        Intent retIntent = new Intent();
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString("com.zenlerio.jio.jioswitch.ssid", wifiNetwork.getSsid());
        retIntent.putExtras(bundle);
        setResult(RESULT_OK, retIntent);
        finish();
    }

    /**
     * Returns the cached networks, removing any whose timestamp is below cutoffTime from both the
     * map and the returned list.
     */
    protected ArrayList<WifiNetwork> removeStaleNetworks(long cutoffTime) {
        ArrayList<WifiNetwork> array = new ArrayList<>();

        array.addAll(scannedNetworks.values());
        ArrayList<WifiNetwork> toBeRemoved = new ArrayList<>();

        for (WifiNetwork entry : array) {
            if (entry.getTimestamp() < cutoffTime) {
                toBeRemoved.add(entry);
            }
        }
        // Removal happens in a second loop, after iteration over array has finished, so the list
        // being iterated is never modified.
        for (WifiNetwork entry : toBeRemoved) {
            scannedNetworks.remove(entry.getSsid());
            boolean removed = array.remove(entry);
            LOG.error("ThirdPartyWifiActivity", "removed " + entry.getSsid() + "? " + removed);
        }

        return array;
    }

    /**
     * Enables the network's configuration with attemptConnect set, which also disables the other
     * configured networks. The call returns once the request is made, and completion is reported
     * later through the broadcasts and handleNetworkConnectionChange.
     */
    protected void connectToNetwork(WifiNetwork wifiNetwork) {
        LOG.debug("ThirdPartyWifiActivity", "connectToNetwork: " + wifiNetwork);
        Context appContext = getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        LOG.debug("ThirdPartyWifiActivity", "connectToNetwork.run: active network info " + connectivityManager.getActiveNetworkInfo());
        // The extra diagnostics use ConnectivityManager calls that exist only from Marshmallow on,
        // so they are logged only above M.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            LOG.debug("ThirdPartyWifiActivity", "connectToNetwork.run: network bound for process " + connectivityManager.getBoundNetworkForProcess());
            LOG.debug("ThirdPartyWifiActivity", "connectToNetwork.run: all networks " + connectivityManager.getAllNetworks());
            LOG.debug("ThirdPartyWifiActivity", "connectToNetwork.run: active network " + connectivityManager.getActiveNetwork());
        }
        LOG.debug("ThirdPartyWifiActivity", "connectToNetwork: id was " + wifiNetwork.getNetworkId());
        int networkId = getCurrentNetworkId(wifiNetwork);
        LOG.debug("ThirdPartyWifiActivity", "connectToNetwork: id is now " + networkId);
        WifiManager wifiManager2 = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        boolean enabled = wifiManager2.enableNetwork(networkId, true);
        LOG.debug("ThirdPartyWifiActivity", "connectToNetwork: network #" + networkId + " enabling? " + enabled);
    }

    /**
     * Hotspot listener callbacks, which this activity leaves empty.
     */
    @Override
    public void onStateChanged(boolean enabled) {

    }

    @Override
    public void onResult(boolean success) {

    }

    /**
     * Result of the password dialog. A null SSID or password closes the dialog and stops.
     * Non-empty values add a WPA passphrase configuration and connect on the calling thread
     * without first disconnecting.
     */
    @Override
    public void onPasswordEntered(String ssid, String password) {
        LOG.debug("ThirdPartyWifiActivity", "onPasswordEntered() for " + ssid);

        int networkId = -1;
        if (ssid == null || password == null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("WifiPasswordInputDialogFragment");
            if (fragment != null) {
                ((WifiPasswordDialog) fragment).dismiss();
            }
            return;
        } else if (ssid.length() > 0 && password.length() > 0) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("WifiPasswordInputDialogFragment");
            if (fragment != null) {
                ((WifiPasswordDialog) fragment).dismiss();
            }
            WifiConfiguration wifiConfig = new WifiConfiguration();
            wifiConfig.SSID = "\"" + ssid + "\"";
            // A quoted preSharedKey is treated as an ASCII passphrase, as opposed to a raw hex
            // key.
            wifiConfig.preSharedKey = "\"" + password + "\"";
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
            networkId = wifiManager.addNetwork(wifiConfig);

            LOG.info("ThirdPartyWifiActivity", "onPasswordEntered() added network " + ssid + "? " + (networkId != -1));
        }

        // Uses selectedNetwork, so a network must have been selected before the password dialog
        // was shown.
        if (networkId != -1) {
            boolean saved = wifiManager.saveConfiguration();
            LOG.debug("ThirdPartyWifiActivity", "onPasswordEntered: saved network configuration? " + saved);
            selectedNetwork.setNetworkId(networkId);
            connectToNetwork(selectedNetwork);
            LOG.debug("ThirdPartyWifiActivity", "onPasswordEntered(" + ssid + ") connectToNetwork called");
        } else {
            Toast.makeText(this, "Failed to connect to network", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the current Wi-Fi SSID without quotes, or null when there is no info or no SSID. For
     * example, "\"Home\"" yields Home.
     */
    protected String getConnectedSsid(WifiInfo connectionInfo) {
        String connectedWifiSSID = null;
        if (connectionInfo != null) {
            connectedWifiSSID = connectionInfo.getSSID();
            if (connectedWifiSSID == null) {
                return connectedWifiSSID;
            }
            connectedWifiSSID = connectedWifiSSID.replace("\"", "");
            // WifiManager reports this placeholder when no network is associated, so it is mapped
            // to null and compared like having no connection.
            if (connectedWifiSSID.equals("<unknown ssid>")) {
                connectedWifiSSID = null;
            }
        }
        return connectedWifiSSID;
    }

    /**
     * Finds the configured id for a scan result: the quoted SSID must match, and the
     * configuration's BSSID must be null or equal to the result's. It returns the first match, or
     * -1 when the list is null or empty or nothing matches.
     */
    protected int findConfiguredNetworkId(ArrayList<WifiConfiguration> configuredNetworks, ScanResult scanResult) {
        int networkId = -1;
        if (configuredNetworks != null && !configuredNetworks.isEmpty() && scanResult != null) {
            for (WifiConfiguration configuration : configuredNetworks) {
                if (configuration.SSID.equals("\"" + scanResult.SSID + "\"")) {
                    // A configuration without a BSSID matches any access point with that name. One
                    // pinned to a BSSID matches only that access point.
                    if (configuration.BSSID == null || configuration.BSSID.equals(scanResult.BSSID)) {
                        networkId = configuration.networkId;
                        break;
                    }
                }
            }
        }
        return networkId;
    }
}
