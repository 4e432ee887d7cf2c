/*
 * Drives Wi-Fi Direct from a bound Android service. In one role it only creates a group; otherwise
 * it advertises this device in a DNS-SD TXT record, discovers peers and their records, and
 * connects to a chosen peer. A client binds, registers listeners and calls startWithThreadPool,
 * which starts the NIO channel controller and cycles Wi-Fi off and on on a pool thread. Runnables
 * posted to the main handler then initialise the P2P channel and start the work for the current
 * role. Receiver and WifiP2pManager callbacks feed back into that chain through shared atomic
 * flags, while TCP, file and JSON traffic goes through the channel controller.
 */
package com.zenlerio.jio.wifi;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.zenlerio.jio.wifi.transport.ChannelCiphers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The Service that leverages Android's WifiP2pManager to talk to nearby devices.
 *
 */
public class WifiDirectService extends Service
        implements WifiDirectReceiver.WifiDirectListener,
        WifiStateReceiver.WifiStateListener {
    /**
     * Shared logger. onStartCommand sets its level from the logging extra, so that choice applies
     * to every later log call in this class.
     */
    private static final FileLogger LOG = FileLogger.getInstance();

    /* Boolean 'Latches' to track various Wifi state changes */
    private final AtomicBoolean starting = new AtomicBoolean(false);
    /**
     * Mirrors the last Wi-Fi P2P state broadcast and is written only by onP2pStateChanged. While
     * it is false, createGroup and startLocalDns record their work in the need-to flags instead of
     * running it.
     */
    private final AtomicBoolean p2pEnabled = new AtomicBoolean(false);
    /**
     * True while a P2P group is believed to exist. onGroupUpdate sets it from the presence of a
     * group, and resetP2p, destroyGroup and resetConnection clear it. createGroup refuses to
     * create a second group, and destroyGroup removes a group only while this is set.
     */
    private final AtomicBoolean groupCreated = new AtomicBoolean(false);
    /**
     * Claimed by startLocalDns before the asynchronous clear-and-add chain runs, so a second call
     * does nothing. A failure in that chain, the end of a running peer discovery, or an empty peer
     * list clears it so advertising can start again.
     */
    private final AtomicBoolean localDnsStarted = new AtomicBoolean(false);
    /**
     * True while a peer service request is in place or being set up. discoverPeerDns clears and
     * re-adds requests only when it is false, and each failure in that chain resets it.
     */
    private final AtomicBoolean peerDnsSdStarted = new AtomicBoolean(false);
    /**
     * Makes stopDnsSd act only once; startLocalDns resets it. While it is set, an empty peer list
     * or an ended discovery no longer restarts local advertising.
     */
    private final AtomicBoolean dnsSdStopped = new AtomicBoolean(false);
    /**
     * Keeps discoverPeerDns from starting overlapping service discoveries.
     * discoverServicesRunnable clears it as it runs, and pausePeerDnsSd, stopDnsSd and
     * resetConnection clear it too.
     */
    private final AtomicBoolean waitingForDnsSdRun = new AtomicBoolean(false);
    /**
     * Records whether peer device discovery is running, so discoverPeers does not issue a second
     * request. onDiscoveryChanged overwrites it with each broadcast state, and a failed request
     * clears it.
     */
    private final AtomicBoolean deviceDiscoveryStarted = new AtomicBoolean(false);
    /**
     * Set while a P2P or TCP connection attempt is in flight. Most schedule methods and queued
     * runnables skip their work while it is set. The timeout runnable reports only if it is still
     * set when the timer fires.
     */
    private final AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Follows groupFormed from the last onPeerConnectionChanged. A change from true to false with
     * no attempt in progress is reported as a dropped connection.
     */
    private final AtomicBoolean connectedP2p = new AtomicBoolean(false);
    /**
     * Set by onTcpConnectionConfirmed and cleared when a new TCP connection starts or the
     * connection is reset. In this class it is otherwise only logged.
     */
    private final AtomicBoolean connectedTcp = new AtomicBoolean(false);
    /**
     * Read by shouldResumeConnectionTo, and cleared in onPeerConnectionChanged once a formed group
     * is reported.
     */
    private final AtomicBoolean resumeConnection = new AtomicBoolean(false);
    /**
     * True from resetP2p until initP2p obtains a channel. While it is set, most P2P methods return
     * early or record a need-to flag instead of touching the manager.
     */
    private final AtomicBoolean needToInitP2p = new AtomicBoolean(false);
    /**
     * Deferred-work flags, set when a step cannot run yet. initP2p and onP2pStateChanged pick up
     * needToCreateGroup and needToStartLocalDns, and the local service callbacks pick up
     * needToDiscoverPeers.
     */
    private final AtomicBoolean needToCreateGroup = new AtomicBoolean(false);
    private final AtomicBoolean needToStartLocalDns = new AtomicBoolean(false);
    private final AtomicBoolean needToDiscoverPeers = new AtomicBoolean(false);
    private final AtomicBoolean needToDiscoverPeerDns = new AtomicBoolean(false);

    /**
     * Static, so it spans every instance of the service. It also serves as the lock that makes its
     * check-and-set atomic with the P2P state and connection callbacks, which drop their events
     * while a Wi-Fi toggle runs.
     */
    private static final AtomicBoolean togglingP2p = new AtomicBoolean(false);

    /* Binder given to bound clients which allows them to access Service functions */
    private final IBinder binder = new WifiBinder();

    /* Instance name of the local DNS-SD service */
    private final String serviceName = "JioSwitch_" + System.currentTimeMillis();

    /* Listener that receives asynchronous connection callbacks from this service */
    private WifiP2pListener connectionListener;

    /* Number of consecutive reconnection attempts */
    private int reconnectAttempts = 0;

    /* Tracking variables for list of peer devices and dns services */
    private final ArrayList<WifiP2pDevice> peerDevices = new ArrayList<>();
    /**
     * Peer services whose device description was rebuilt, keyed by source device address, with the
     * service's full domain name as the value. needServiceDetails checks it, and an empty peer
     * list clears it.
     */
    private final HashMap<String, String> peerDnsServices = new HashMap<>();

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the service, which for an Android service is the main thread. Each scheduled runnable
     * is posted with its own string token, so removeCallbacks can cancel one kind without touching
     * the others.
     */
    private final Handler handler = new Handler();

    /* Config of the peer device we connect to */
    private final WifiP2pConfig peerConfig = new WifiP2pConfig();

    /**
     * A simple runnable to handle P2P Connection Timeout tasks when a WiFi Direct connection
     * process has started and eventually timed out if a connection request could not be
     * fulfilled properly.
     */
    private final Runnable connectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            LOG.debug("WifiDirectService", "mConnectionTimeoutRunnable.run: have we connectedP2p? " + connectedP2p.get() + ", connectedTcp? " + connectedTcp
                    .get());
            // Posted 15 seconds after a successful connect request, or 10 seconds after a TCP
            // connection starts. It reports state 8 only if connecting is still set. An attempt
            // that has already been confirmed, failed or given up will have cleared the flag, and
            // the timer passes silently.
            if (connecting.get()) {
                LOG.error("WifiDirectService", "mConnectionTimeoutRunnable.run: we still connecting after the timeout period");
                if (connectionListener != null) {
                    connectionListener.onStateChanged(8);
                }
            }
        }
    };

    /**
     * Created once by startNioChannelController and set back to null by stopNioChannel. Most
     * transfer and messaging methods check it for null before delegating.
     */
    private NioChannelController channelController;
    /**
     * thisP2pDevice holds the last state broadcast for this device. peerP2pDevice holds the group
     * owner when this device joined as a client, and null when no group exists.
     */
    private WifiP2pDevice thisP2pDevice, peerP2pDevice;
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    /**
     * Last connection info given to onPeerConnectionChanged. destroyGroup reads its isGroupOwner,
     * and connect uses its presence to decide whether to check the current owner.
     */
    private WifiP2pInfo currentP2pInfo;
    /**
     * One-shot latches that let the pool thread in toggleP2pOn wait for the Wi-Fi disabled and
     * enabled broadcasts. Each toggle replaces the latch before changing the Wi-Fi state.
     */
    private CountDownLatch wifiOffLatch, wifiOnLatch;
    /**
     * Created on the first enable and reference-counted, so each acquire adds one hold and each
     * release removes one.
     */
    private WifiManager.WifiLock wifiLock;
    private WifiDirectReceiver wifiP2pReceiver;
    private WifiStateReceiver wifiReceiver;
    /**
     * Role values used here: 2 only creates a group, 3 asks for the highest group owner intent,
     * and 1 restarts local advertising when peer discovery ends. Set from the start intent, by
     * setGroupRole, or by createPublicAccessPoint.
     */
    private int groupRole;
    private ThreadPoolExecutor threadPool;
    /**
     * Supplied by the start intent. It becomes the channel controller's default connection
     * response and, base64-encoded and split, the device parts of the TXT record.
     */
    private String deviceDescription;
    private WifiStatsListener dataListener;

    /**
     * Maximum length of each device description part in the DNS TXT record
     */
    private static final int DEVICE_PART_LENGTH = 200;

    public WifiDirectService() {
        LOG.info("WifiDirectService", "new WifiDirectService instance");
    }

    /**
     * Whether the peer config holds a device address
     */
    private boolean hasPeerAddress() {
        String deviceAddress = peerConfig.deviceAddress;
        // A colon-separated MAC address is 17 characters long, so null, empty and short values
        // fail the more-than-10-characters test. resetConnection nulls the address to make this
        // false.
        return deviceAddress != null && deviceAddress.length() > 10;
    }

    /**
     * In the event that P2P connection attempts fail consecutively, this method tallies up the
     * count of attempts and eventually tells the listener that the P2P connection failed.
     */
    private void retryConnection() {
        // Allows up to three retries, each 1.5 seconds after a failure. The counter goes 0 to 1, 1
        // to 2 and 2 to 3; the fourth failure clears connecting and reports state 7. Only the
        // reset path sets the counter back to zero.
        if (reconnectAttempts < 3) {
            reconnectAttempts++;
            LOG.error("WifiDirectService", "tryReconnect: try #" + reconnectAttempts + " FAILED .. wait 1.5sec, then try connect again");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed retry marks the attempt as in progress again and pauses peer
                    // service discovery. It then reuses peerConfig, which still holds the target
                    // chosen by connectToPeer.
                    connecting.set(true);
                    pausePeerDnsSd();
                    connect();
                }
            }, 1500);
        } else {
            LOG.error("WifiDirectService", "tryReconnect: don't try #" + reconnectAttempts + " ACCEPT FAILURE .. reset");
            connecting.set(false);
            if (connectionListener != null) {
                connectionListener.onStateChanged(7);
            }
        }
    }

    /**
     * Unregister Wifi Broadcast Listener on application Unbind
     */
    private void unregisterWifiBroadcastReceiver() {
        LOG.info("WifiDirectService", "unregisterWifiBroadcastReceiver: mWifiReceiver " + wifiReceiver);
        // The field is kept after unregistering, so a second call reaches unregisterReceiver
        // again. The exception Android throws for a receiver that is not registered is logged and
        // ignored.
        if (wifiReceiver != null) {
            try {
                unregisterReceiver(wifiReceiver);
            } catch (Exception e) {
                LOG.debug("WifiDirectService", "unregisterWifiBroadcastReceiver: " + e.toString());
            }
        }
    }

    /**
     * Unregister Wifi Direct (P2P) Broadcast Listener on application Unbind
     */
    private void unregisterWifiDirectBroadcastReceiver() {
        LOG.info("WifiDirectService", "unregisterWifiDirectBroadcastReceiver: mWifiP2pReceiver " + wifiP2pReceiver);
        if (wifiP2pReceiver != null) {
            try {
                // Unregistration goes through the receiver's own unregister method, and any
                // exception it throws is only logged.
                wifiP2pReceiver.unregister(WifiDirectService.this);
            } catch (Exception e) {
                LOG.debug("WifiDirectService", "unregisterWifiDirectBroadcastReceiver: " + e.toString());
            }
        }
    }

    private void waitForWifiOffLatch() {
        long startTime = System.currentTimeMillis();
        LOG.error("WifiDirectService", "waitForWifiOffLatch: " + startTime + " START");
        try {
            // Blocks the calling pool thread for up to 10 seconds; onWifiDisabled counts the latch
            // down and ends the wait early. The latch starts at 1, so a count still at 1
            // afterwards means the broadcast did not arrive in time. That outcome is only logged,
            // and disableWifi then rechecks the real state.
            wifiOffLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOG.error("WifiDirectService", "waitForWifiOffLatch: " + e.toString());
        }
        if (wifiOffLatch.getCount() == 1) {
            LOG.error("WifiDirectService", "waitForWifiOffLatch: TIMEOUT!");
        } else {
            LOG.error("WifiDirectService", "waitForWifiOffLatch: " + startTime + " OK");
        }
    }

    private void waitForWifiOnLatch() {
        long startTime = System.currentTimeMillis();
        LOG.error("WifiDirectService", "waitForWifiOnLatch: " + startTime + " START");
        try {
            // Same pattern for enabling: onWifiEnabled counts this latch down. A timeout is only
            // logged, because enableWifi then reads the Wi-Fi state directly.
            wifiOnLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOG.error("WifiDirectService", "waitForWifiOffLatch: " + e.toString());
        }
        if (wifiOnLatch.getCount() == 1) {
            LOG.error("WifiDirectService", "waitForWifiOnLatch: " + startTime + " TIMEOUT!");
        } else {
            LOG.error("WifiDirectService", "waitForWifiOnLatch: " + startTime + " OK");
        }
    }

    /**
     * Initialize WifiStateReceiver (Broadcast Receiver)
     */
    private void registerWifiBroadcastReceiver() {
        // Removing the previous receiver first keeps repeated binds from leaving several receivers
        // registered for the same broadcasts.
        unregisterWifiBroadcastReceiver();
        // register the wifi state change receiver
        wifiReceiver = new WifiStateReceiver(this);
        registerReceiver(wifiReceiver, wifiReceiver.createIntentFilter());
        LOG.info("WifiDirectService", "registerWifiBroadcastReceiver: registered receiver " + wifiReceiver + " with intent filter");
    }

    /**
     * Initialize WiFi Direct (P2P) Broadcast Receiver
     */
    private void registerWifiDirectBroadcastReceiver() {
        // The Wi-Fi Direct receiver is likewise replaced on every bind, and it registers itself
        // with this service as both context and listener.
        unregisterWifiDirectBroadcastReceiver();
        wifiP2pReceiver = new WifiDirectReceiver(this);
        wifiP2pReceiver.register(this);
        LOG.info("WifiDirectService", "registerWifiDirectBroadcastReceiver: new registered receiver " + wifiP2pReceiver + " with intent filter");
    }

    private void releaseWifiLock() {
        if (wifiLock != null) {
            // Releases one hold of the reference-counted lock taken in acquireWifiLock. Before the
            // lock has ever been created, nothing happens.
            wifiLock.release();
        }
    }

    private void releaseWifiOffLatch() {
        LOG.error("WifiDirectService", "releaseWifiOffLatch: mWifiOffLatch " + wifiOffLatch);
        if (wifiOffLatch != null) {
            // Counting down releases a pool thread waiting in waitForWifiOffLatch. A null latch
            // means no Wi-Fi disable has run yet.
            wifiOffLatch.countDown();
        }
    }

    private void releaseWifiOnLatch() {
        if (wifiOnLatch != null) {
            wifiOnLatch.countDown();
        }
        LOG.error("WifiDirectService", "releaseWifiOnLatch: mWifiOnLatch " + wifiOnLatch);
    }

    @Override
    public IBinder onBind(Intent intent) {
        LOG.info("WifiDirectService", "onBind: " + intent);
        // Each bind re-registers both receivers and may move the service to the foreground.
        // Clients reach the service object through the returned WifiBinder.
        handleBind(intent);
        return binder;
    }

    @Override
    public void onCreate() {
        LOG.error("WifiDirectService", "onCreate");
        // Marks the start-up phase: broadcast callbacks that arrive before startWithThreadPool
        // clears this flag are ignored.
        starting.set(true);
    }

    @Override
    public void onDestroy() {
        LOG.info("WifiDirectService", "onDestroy");
        LOG.info("WifiDirectService", "onDestroy: mWifiOffLatch " + wifiOffLatch);
        // Releasing both latches first lets a pool thread blocked in a toggle return at once
        // instead of waiting out its 10-second limit. The later destroyGroup call passes no
        // listener, so its outcome is not reported.
        releaseWifiOffLatch();
        LOG.info("WifiDirectService", "onDestroy: mWifiOnLatch " + wifiOnLatch);
        releaseWifiOnLatch();
        /* Take down our NIO TCP Server */
        stopNioChannel();
        /* Stop any ongoing P2P processes */
        stopDnsSd();
        /* Take down existing P2P group */
        destroyGroup(null);
        LOG.info("WifiDirectService", "onDestroy: DONE");
    }

    @Override
    public void onRebind(Intent intent) {
        LOG.info("WifiDirectService", "onRebind: " + intent);
        handleBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.hasExtra("com.zenlerio.jio.wifidirect.EXTRA_LOGGING_ENABLED")) {
            boolean loggingEnabled = intent.getBooleanExtra("com.zenlerio.jio.wifidirect.EXTRA_LOGGING_ENABLED", false);
            // Each extra is optional; when one is absent, the earlier value stays in place.
            LOG.setLevel((loggingEnabled ? 2 : 0));
        }
        if (intent.hasExtra("com.zenlerio.jio.wifidirect.EXTRA_MODE")) {
            groupRole = intent.getIntExtra("com.zenlerio.jio.wifidirect.EXTRA_MODE", 1);
        }
        if (intent.hasExtra("com.zenlerio.jio.wifidirect.EXTRA_DEVICE_DESCRIPTION")) {
            deviceDescription = intent.getStringExtra("com.zenlerio.jio.wifidirect.EXTRA_DEVICE_DESCRIPTION");
        }

        LOG.info("WifiDirectService", "onStartCommand: group role " + groupRole);
        LOG.info("WifiDirectService", "onStartCommand: device description .. " + deviceDescription);
        // START_NOT_STICKY tells Android not to recreate the service on its own after the process
        // is killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LOG.info("WifiDirectService", "onUnbind: " + intent);
        unregisterWifiDirectBroadcastReceiver();
        unregisterWifiBroadcastReceiver();
        // Returning true asks Android to call onRebind for the next client, which registers the
        // receivers again through handleBind.
        return true;
    }

    /**
     * Request the current group information based on the recently connected peer
     */
    private void requestGroupInfo() {
        // Needs the pool from startWithThreadPool and an initialised channel; without either, the
        // request is dropped, not deferred. The answer arrives in onGroupUpdate.
        if (threadPool == null) {
            LOG.debug("WifiDirectService", "requestGroupInfo: need to thread pool first");
            return;
        }
        if (needToInitP2p.get()) {
            LOG.debug("WifiDirectService", "requestGroupInfo: need to initialise p2p channel first");
            return;
        }
        Runnable requestGroupRunnable = new Runnable() {
            public void run() {
                // Checked inside the task, because a toggle can null the manager between
                // scheduling and running.
                if (manager != null) {
                    LOG.debug("WifiDirectService", "requestGroupInfo: make request");
                    manager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
                        public void onGroupInfoAvailable(WifiP2pGroup wifiP2pGroup) {
                            onGroupUpdate(wifiP2pGroup);
                        }
                    });
                } else {
                    LOG.debug("WifiDirectService", "requestGroupInfo: mManager is null, are we currently toggling p2p? " + togglingP2p.get());
                }
            }
        };
        threadPool.execute(requestGroupRunnable);
    }

    private void resetP2p() {
        LOG.debug("WifiDirectService", "resetP2p: current thread " + Thread.currentThread());
        LOG.debug("WifiDirectService", "resetP2p: mManager " + manager);
        LOG.debug("WifiDirectService", "resetP2p: mChannel " + channel);
        // Forces a full re-initialisation, since p2pStartRunnable calls initP2p only when this
        // flag is set. The group is treated as gone until group info says otherwise.
        needToInitP2p.set(true);
        manager = null;
        channel = null;
        groupCreated.set(false);
    }

    /**
     * Schedules group creation to run in 0.5sec.
     */
    private void scheduleGroupCreation() {
        // Removing any pending run with the same token first means calls made within the
        // 0.5-second window collapse into one run, timed from the last call.
        handler.removeCallbacks(groupCreationRunnable, "CREATE_GROUP");
        LOG.info("WifiDirectService", "scheduleGroupCreation: request run in 0.5sec");
        handler.postAtTime(groupCreationRunnable, "CREATE_GROUP", SystemClock.uptimeMillis() + 500);
        LOG.info("WifiDirectService", "scheduleGroupCreation: run requested");
    }

    /**
     * Schedules the P2P start unless we are connecting or connected.
     */
    private void scheduleP2pStart() {
        handler.removeCallbacks(p2pStartRunnable, "P2P_START");
        // Any pending start is cancelled first, so during a connection the start is dropped rather
        // than postponed.
        if (connectedP2p.get() || connecting.get()) {
            LOG.info("WifiDirectService", "scheduleP2pStart: mConnectedP2p? " + connectedP2p.get() + ", mConnecting? " + connecting.get());
            return;
        }
        LOG.info("WifiDirectService", "scheduleP2pStart: request run in 0.5sec");
        handler.postAtTime(p2pStartRunnable, "P2P_START", SystemClock.uptimeMillis() + 500);
        LOG.info("WifiDirectService", "scheduleP2pStart: run requested");
    }

    /**
     * Schedules discovering peer devices unless we are connecting or connected.
     */
    private void schedulePeerDiscovering() {
        // Peer discovery runs one second later. Failed discoverPeers calls come back through here,
        // giving a retry every second while no connection is in progress.
        handler.removeCallbacks(peerDiscoveryRunnable, "PEER_DISCOVERY_START");
        if (connectedP2p.get() || connecting.get()) {
            LOG.info("WifiDirectService", "schedulePeerDiscovering: mConnectedP2p? " + connectedP2p.get() + ", mConnecting? " + connecting
                    .get());
            return;
        }
        LOG.info("WifiDirectService", "schedulePeerDiscovering: request run in 1sec");
        handler.postAtTime(peerDiscoveryRunnable, "PEER_DISCOVERY_START", SystemClock.uptimeMillis() + 1000);
        LOG.info("WifiDirectService", "schedulePeerDiscovering: run requested");
    }

    /**
     * Schedules starting the local dns unless we are connecting or connected.
     */
    private void scheduleStartLocalDns() {
        // Local advertising starts one second after the request. localDnsStartRunnable also arms
        // peer discovery to follow once the local service is added.
        handler.removeCallbacks(localDnsStartRunnable, "LOCAL_DNS_START");
        if (connectedP2p.get() || connecting.get()) {
            LOG.info("WifiDirectService", "scheduleStartLocalDns: mConnectedP2p? " + connectedP2p.get() + ", mConnecting? " + connecting
                    .get());
            return;
        }
        LOG.info("WifiDirectService", "scheduleStartLocalDns: request run in 1sec");
        handler.postAtTime(localDnsStartRunnable, "LOCAL_DNS_START", SystemClock.uptimeMillis() + 1000);
        LOG.info("WifiDirectService", "scheduleStartLocalDns: run requested");
    }

    /**
     * Schedules discovering peer DNS-SD services unless we are connecting or connected.
     *
     * @param delay delay in millis
     */
    private void scheduleDiscoveringLocalServices(long delay) {
        // The delay depends on the caller: 1000 ms after discovery starts, 3000 ms when peers lack
        // service details, and 5000 ms after a successful service discovery. This keeps discovery
        // repeating until a connection begins or the run is cancelled.
        handler.removeCallbacks(discoverServicesRunnable, "LOCAL_SERVICE_DISCOVERY");
        if (connectedP2p.get() || connecting.get()) {
            LOG.info("WifiDirectService", "scheduleDiscoveringLocalServices: mConnectedP2p? " + connectedP2p.get() + ", mConnecting? " + connecting
                    .get());
            return;
        }
        LOG.info("WifiDirectService", "scheduleDiscoveringLocalServices: request run in " + delay / 1000 + " sec");
        handler.postAtTime(discoverServicesRunnable, "LOCAL_SERVICE_DISCOVERY", SystemClock.uptimeMillis() + delay);
        LOG.info("WifiDirectService", "scheduleDiscoveringLocalServices: run requested");
    }

    private void setWifiOffLatch() {
        // An old latch is counted down before it is replaced, so a thread still waiting on it is
        // released rather than left until its timeout.
        if (wifiOffLatch != null) {
            wifiOffLatch.countDown();
        }
        wifiOffLatch = new CountDownLatch(1);
        LOG.error("WifiDirectService", "setWifiOffLatch: mWifiOffLatch " + wifiOffLatch);
    }

    private void setWifiOnLatch() {
        if (wifiOnLatch != null) {
            LOG.error("WifiDirectService", "setWifiOnLatch: existing mWifiOnLatch " + wifiOnLatch);
            wifiOnLatch.countDown();
        }
        wifiOnLatch = new CountDownLatch(1);
        LOG.error("WifiDirectService", "setWifiOnLatch: mWifiOnLatch " + wifiOnLatch);
    }

    /* Group role 2 means this device acts as an access point */
    private boolean shouldOnlyCreateGroup() {
        return groupRole == 2;
    }

    /**
     * Creates local DNS if we have not already done so, by creating a local service by setting the
     * port, serviceName, and serviceRegistrationType for this instance of the app. All of these
     * items will then be available via DnsSdTxtRecord once another peer discovers us. Also sets
     * the DNS-SD response listeners for discovered peer services.
     */
    private void startLocalDns() {
        // Group-only mode does not advertise a local service.
        if (shouldOnlyCreateGroup()) {
            LOG.info("WifiDirectService", "startLocalDns: we should be creating a group");
            return;
        }
        LOG.debug("WifiDirectService", "startLocalDns: mP2pEnabled? " + p2pEnabled.get());
        // Without P2P enabled, the start is remembered in needToStartLocalDns, which
        // onP2pStateChanged or initP2p turns into a scheduled start.
        if (!p2pEnabled.get()) {
            LOG.info("WifiDirectService", "startLocalDns: need to initialise p2p channel first");
            needToStartLocalDns.set(true);
            return;
        }
        LOG.debug("WifiDirectService", "startLocalDns: mLocalDnsStarted? " + localDnsStarted.get());
        // getAndSet claims the start before any asynchronous work, so concurrent calls cannot both
        // add a service. dnsSdStopped is cleared so a later stopDnsSd acts again.
        if (!localDnsStarted.getAndSet(true)) {
            dnsSdStopped.set(false);
            if (manager != null) {
                Runnable createStartDnsRunnable = new Runnable() {
                    public void run() {
                        LOG.info("WifiDirectService", "startLocalDns: clear services then add");
                        // Clearing first removes a previously added record.
                        // clearLocalServicesListener then builds and adds the current one with the
                        // server port and device parts.
                        manager.clearLocalServices(channel, clearLocalServicesListener);
                        LOG.info("WifiDirectService", "startLocalDns: setDnsSdResponseListeners .. this thread " + Thread.currentThread());
                        // Response listeners are registered in the same pass, so TXT records found
                        // by later service discovery reach dnsSdTxtRecordListener.
                        manager.setDnsSdResponseListeners(channel,
                                dnsSdServiceListener, dnsSdTxtRecordListener);
                    }
                };
                threadPool.execute(createStartDnsRunnable);
            }
        } else {
            LOG.info("WifiDirectService", "startLocalDns: STARTED ALREADY NO NEED TO START AGAIN");
        }
    }

    /**
     * Starts the Channel Controller to handle sending and receiving over the network.
     */
    private void startNioChannelController() {
        LOG.info("WifiDirectService", "startNioChannelController: before mChannelController " + channelController);
        LOG.info("WifiDirectService", "startNioChannelController: listeners .. data " + dataListener + ", conn " + connectionListener);
        // The controller is created once and then reused. Its listeners are set here only at
        // creation, and registerListeners keeps them current afterwards. start is called every
        // time, including on an existing controller.
        if (channelController == null) {
            channelController = new NioChannelController(threadPool);
            channelController.setDefaultConnectionResponse(deviceDescription);
            channelController.setConnectionListener(connectionListener);
            channelController.setDataTransferListener(dataListener);
        }
        channelController.start();
        LOG.debug("WifiDirectService", "startNioChannelController: mChannelController=" + channelController + " running ? " + (channelController == null ? "-" : channelController.isRunning()));
    }

    /**
     * Stops service discovery requests.
     */
    private void stopDnsSd() {
        LOG.info("WifiDirectService", "stopDnsSd:");
        LOG.info("WifiDirectService", "stopDnsSd: mDnsSdStopped? " + dnsSdStopped.get());
        LOG.info("WifiDirectService", "stopDnsSd: mLocalDnsStarted? " + localDnsStarted.get());
        LOG.info("WifiDirectService", "stopDnsSd: mPeerDnsSdStarted? " + peerDnsSdStarted.get());
        LOG.info("WifiDirectService", "stopDnsSd: mWaitForDnsSdRun? " + waitingForDnsSdRun.get());
        if (needToInitP2p.get()) {
            LOG.info("WifiDirectService", "stopDnsSd: need to initialise p2p channel first");
            return;
        }
        // getAndSet makes the stop run only once, until startLocalDns clears the flag again.
        if (dnsSdStopped.getAndSet(true)) {
            LOG.info("WifiDirectService", "stopDnsSd: ALREADY STOPPED");
            return;
        }
        // All six scheduled runnables are cancelled, so no queued step restarts discovery, group
        // creation or the connection timeout after the stop.
        handler.removeCallbacks(groupCreationRunnable, "CREATE_GROUP");
        handler.removeCallbacks(p2pStartRunnable, "P2P_START");
        handler.removeCallbacks(localDnsStartRunnable, "LOCAL_DNS_START");
        handler.removeCallbacks(peerDiscoveryRunnable, "PEER_DISCOVERY_START");
        handler.removeCallbacks(discoverServicesRunnable, "LOCAL_SERVICE_DISCOVERY");
        handler.removeCallbacks(connectionTimeoutRunnable, "CONNECTION_TIMER");
        waitingForDnsSdRun.set(false);
        if (manager != null) {
            LOG.info("WifiDirectService", "stopDnsSd: stopPeerDiscovery");
            // Peer discovery is stopped and service requests are cleared in parallel. The local
            // service is removed only after the requests are cleared, and each flag is reset only
            // on its own success.
            manager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
                public void onFailure(int reason) {
                    LOG.error("WifiDirectService", "stopDnsSd: stopPeerDiscovery.onFailure .. " + errorMessage(reason));
                }

                public void onSuccess() {
                    LOG.info("WifiDirectService", "stopDnsSd: stopPeerDiscovery.onSuccess");
                }
            });
        }
        if (manager != null) {
            LOG.info("WifiDirectService", "stopDnsSd: clearServiceRequests");
            manager.clearServiceRequests(channel, new WifiP2pManager.ActionListener() {
                public void onFailure(int reason) {
                    LOG.error("WifiDirectService", "stopDnsSd: clearServiceRequests.onFailure .. " + errorMessage(reason));
                }

                public void onSuccess() {
                    peerDnsSdStarted.set(false);
                    if (manager != null) {
                        LOG.info("WifiDirectService", "stopDnsSd: clearServiceRequests.onSuccess .. now clearLocalServices");
                        manager.clearLocalServices(channel, new WifiP2pManager.ActionListener() {
                            public void onFailure(int reason) {
                                LOG.error("WifiDirectService", "stopDnsSd: clearLocalServices.onFailure .. " + errorMessage(reason));
                            }

                            public void onSuccess() {
                                LOG.info("WifiDirectService", "stopDnsSd: clearLocalServices.onSuccess");
                                localDnsStarted.set(false);
                            }
                        });
                    }
                }
            });
            // The response listeners are removed at once, without waiting for the clears, so
            // records arriving afterwards are no longer handled.
            manager.setDnsSdResponseListeners(channel, null, null);
        }
        LOG.info("WifiDirectService", "stopDnsSd: REQUESTED");
    }

    /**
     * Stops the NIO Channel Controller.
     */
    private void stopNioChannel() {
        LOG.info("WifiDirectService", "stopNioChannel:");
        if (channelController != null) {
            // Nulling after stop makes startNioChannelController build a fresh controller next
            // time.
            channelController.stop();
            channelController = null;
        }
        LOG.info("WifiDirectService", "stopNioChannel: DONE");
    }

    private boolean isDeviceUsable(WifiP2pDevice device) {
        // FAILED and UNAVAILABLE peers count as unusable. needServiceDetails drops them from the
        // peer list, and connect retries when the group owner is in one of those states.
        return device.status == WifiP2pDevice.AVAILABLE || device.status == WifiP2pDevice.INVITED || device.status == WifiP2pDevice.CONNECTED;
    }

    private boolean checkStoragePermission() {
        boolean hasStoragePermission = true;
        // READ_EXTERNAL_STORAGE exists from API 16, so older releases are treated as having
        // storage access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int read = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int write = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            hasStoragePermission = (read == PackageManager.PERMISSION_GRANTED && write == PackageManager.PERMISSION_GRANTED);
            if (!hasStoragePermission) {
                LOG.error("WifiDirectService", "startReceivingFiles: permission to android.permission.READ_EXTERNAL_STORAGE and/or android.permission.READ_EXTERNAL_STORAGE NOT GRANTED");
            }
        }
        return hasStoragePermission;
    }

    /**
     * Initiates connection to another Wi-Fi Direct device by using the user-selected peer as
     * the config parameters for a call to WifiP2pManager.connect()
     */
    private void connect() {
        if (connectionListener != null) {
            // State 1 is reported before any check, so the listener sees it even when the method
            // returns early without connecting.
            connectionListener.onStateChanged(1);
        }
        // Without a channel or a target address, no request is made.
        if (needToInitP2p.get()) {
            LOG.info("WifiDirectService", "connect: need to initialise p2p channel first");
            return;
        }
        if (!hasPeerAddress()) {
            LOG.error("WifiDirectService", "connect: no device address in target peer config");
            return;
        }
        Runnable connectRunnable = new Runnable() {
            public void run() {
                LOG.debug("WifiDirectService", "connect: request connection on " + channel);
                if (manager != null) {
                    // The request runs on a pool thread and uses the shared peerConfig filled by
                    // connectToPeer. A rejected request goes to retryConnection.
                    manager.connect(channel, peerConfig, new WifiP2pManager.ActionListener() {
                        public void onFailure(int reason) {
                            LOG.error("WifiDirectService", "connect.onFailure: connection failed .. " + errorMessage(reason));
                            /* On failure, reattempt connection or send failure message back to user */
                            retryConnection();
                        }

                        public void onSuccess() {
                            LOG.info("WifiDirectService", "connect.onSuccess: request succeeded");
                            // A 15-second timeout starts once the request is accepted;
                            // startConnectionTimer posts it only while connecting is set.
                            startConnectionTimer(15000);
                            LOG.debug("WifiDirectService", "connect.onSuccess: mCurrentP2pInfo " + currentP2pInfo);
                            LOG.debug("WifiDirectService", "connect.onSuccess: mPeerP2pDevice " + peerP2pDevice);
                            LOG.debug("WifiDirectService", "connect.onSuccess: mConnecting? " + connecting.get());
                            // If group info already exists, its owner must have the requested
                            // address and be in a usable state; otherwise the attempt is retried.
                            // On a match, the group info is refreshed.
                            if (currentP2pInfo != null && peerP2pDevice != null) {
                                LOG.debug("WifiDirectService", "connect.onSuccess: are we connected to the desired device already? " + peerConfig
                                        .deviceAddress.equals(peerP2pDevice.deviceAddress));
                                if (!peerConfig.deviceAddress.equals(peerP2pDevice.deviceAddress) || !isDeviceUsable(peerP2pDevice)) {
                                    LOG.error("WifiDirectService", "connect.onSuccess: WE ARE CONNECTED TO A DIFFERENT DEVICE / OR THE DEVICE IS NOT USABLE .. TRY AGAIN .. does this ever work?");
                                    retryConnection();
                                } else {
                                    requestGroupInfo();
                                }
                            }
                        }
                    });
                }
                LOG.debug("WifiDirectService", "connect: connection requested? " + (manager != null));
            }
        };
        threadPool.execute(connectRunnable);
        LOG.debug("WifiDirectService", "connect: connection scheduled");
    }

    /**
     * Requests creation of a P2P group, or flags that the group must be created once P2P is enabled.
     */
    private void createGroup() {
        LOG.error("WifiDirectService", "createGroup: mP2pEnabled? " + p2pEnabled.get() + " thread " + Thread.currentThread());
        // Before P2P is enabled, the request is only remembered. A failed creation also re-arms
        // needToCreateGroup, which the next P2P state change or initP2p schedules again.
        if (!p2pEnabled.get()) {
            LOG.info("WifiDirectService", "createGroup: need to initialise p2p channel first");
            needToCreateGroup.set(true);
        } else if (groupCreated.get()) {
            LOG.error("WifiDirectService", "createGroup: group already created .. " + currentP2pInfo);
        } else {
            if (manager != null) {
                LOG.debug("WifiDirectService", "createGroup: mManager " + manager);
                manager.createGroup(channel, new WifiP2pManager.ActionListener() {
                    public void onSuccess() {
                        LOG.debug("WifiDirectService", "createGroup: group creation requested");
                    }

                    public void onFailure(int reason) {
                        LOG.error("WifiDirectService", "createGroup: group creation failed .. " + errorMessage(reason));
                        needToCreateGroup.set(true);
                    }
                });
            }
            LOG.debug("WifiDirectService", "createGroup: done? " + (manager != null));
        }
    }

    /**
     * !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! DO NOT CALL ON UI THREAD!!!!!!!!!!!!!!!!!!!!!
     * Disables wifi. Also sets wifi off latch if wifi is currently enabled.
     *
     * @return true if success, false if failed.
     */
    private boolean disableWifi() {
        LOG.info("WifiDirectService", "disableWifi:");
        // If Wi-Fi is already off, this returns true at once. Otherwise the latch is created
        // before setWifiEnabled, so the disabled broadcast cannot arrive before there is a latch
        // to count down. The Wi-Fi lock is released before switching off.
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiMgr.isWifiEnabled()) {
            LOG.info("WifiDirectService", "disableWifi: wifi is enabled");
            setWifiOffLatch();
            LOG.info("WifiDirectService", "disableWifi: release wifi lock");
            releaseWifiLock();
            LOG.info("WifiDirectService", "disableWifi: now disable wifi");
            wifiMgr.setWifiEnabled(false);
            LOG.info("WifiDirectService", "disableWifi: wait for off latch to clear");
            waitForWifiOffLatch();
        }
        LOG.info("WifiDirectService", "disableWifi .. disabled? " + !wifiMgr.isWifiEnabled());
        return !wifiMgr.isWifiEnabled();
    }

    /**
     * Clears existing service requests and starts a new peer DNS-SD discovery, unless one is
     * already running.
     */
    private void discoverPeerDns() {
        if (needToInitP2p.get()) {
            LOG.info("WifiDirectService", "discoverPeerDns: need to initialise p2p channel first");
            // Before the channel exists, the request is only flagged in needToDiscoverPeerDns.
            needToDiscoverPeerDns.set(true);
        } else if (!waitingForDnsSdRun.getAndSet(true)) {
            LOG.debug("WifiDirectService", "discoverPeerDns: clear existing requests and start a new one .. this thread " + Thread.currentThread());
            LOG.debug("WifiDirectService", "discoverPeerDns: mPeerDnsSdStarted? " + peerDnsSdStarted.get());
            // Service requests are cleared first; addServiceRequestListener then adds a fresh
            // request and starts service discovery.
            if (!peerDnsSdStarted.getAndSet(true)) {
                if (manager != null) {
                    manager.clearServiceRequests(channel, addServiceRequestListener);
                }
            }
        } else {
            LOG.debug("WifiDirectService", "discoverPeerDns: currently finding ... skipping this call");
            LOG.debug("WifiDirectService", "discoverPeerDns: mLocalDnsStarted? .. " + localDnsStarted.get());
            LOG.debug("WifiDirectService", "discoverPeerDns: mPeerDnsSdStarted? .. " + peerDnsSdStarted.get());
            LOG.debug("WifiDirectService", "discoverPeerDns: mDnsSdStopped? " + dnsSdStopped.get());
        }
    }

    /**
     * Enables wifi. Wait for the on latch to clear to be sure wifi has truly been enabled.
     *
     * @return true if wifi is enabled, false if not.
     */
    private boolean enableWifi() {
        LOG.info("WifiDirectService", "enableWifi: current thread " + Thread.currentThread());
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Mirrors disableWifi: the latch is set before enabling, and the thread waits up to 10
        // seconds for the broadcast. The Wi-Fi lock is acquired only when this call switched Wi-Fi
        // on.
        if (!wifiMgr.isWifiEnabled()) {
            setWifiOnLatch();
            wifiMgr.setWifiEnabled(true);
            waitForWifiOnLatch();
            acquireWifiLock(wifiMgr);
        }

        LOG.info("WifiDirectService", "enableWifi .. enabled? " + wifiMgr.isWifiEnabled());
        return wifiMgr.isWifiEnabled();
    }

    /**
     * Group role 3 asks for the highest group owner intent, any other role for the lowest.
     *
     * @return int value representing GroupOwnerIntent to P2pConfig
     */
    private int getGroupOwnerIntent() {
        // WifiP2pConfig group owner intent ranges from 0 to 15. Role 3 gives 15, the strongest
        // wish to own the group, and every other role gives 0.
        return groupRole == 3 ? 15 : 0;
    }

    /**
     * Initialise the WiFi P2P subsystem.
     */
    private void initP2p() {
        LOG.debug("WifiDirectService", "initP2p: current thread " + Thread.currentThread());
        // The channel is bound to the main looper, so manager callbacks run on the main thread. A
        // null channel leaves needToInitP2p set.
        manager = (WifiP2pManager) getApplicationContext().getSystemService(WIFI_P2P_SERVICE);
        LOG.info("WifiDirectService", "initP2p: mManager " + manager);
        if (manager != null) {
            channel = manager.initialize(WifiDirectService.this, getMainLooper(), channelListener);
            needToInitP2p.set(channel == null);
            LOG.debug("WifiDirectService", "initP2p: mChannel " + channel + " still need to initialise? " + needToInitP2p.get());
        }
        // Only one deferred step is scheduled, and group creation takes priority. p2pStartRunnable
        // sets exactly one of these flags before calling here.
        if (needToCreateGroup.getAndSet(false)) {
            scheduleGroupCreation();
        } else if (needToStartLocalDns.getAndSet(false)) {
            scheduleStartLocalDns();
        }
    }

    private boolean isAccessPointCreatedOrCreating() {
        LOG.debug("WifiDirectService", "isAccessPointCreatedOrCreating: shouldOnlyCreateGroup? .. " + shouldOnlyCreateGroup());
        LOG.debug("WifiDirectService", "isAccessPointCreatedOrCreating: mStarting? .. " + starting.get());
        LOG.debug("WifiDirectService", "isAccessPointCreatedOrCreating: mGroupCreated? .. " + groupCreated.get());
        // In role 2, an access point counts as present while start-up is still running or once a
        // group exists; every other role gets false.
        return shouldOnlyCreateGroup() && (starting.get() || groupCreated.get());
    }

    private boolean isWifiEnabled() {
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        LOG.info("WifiDirectService", "isWifiEnabled: is wifi lock held? " + (wifiLock == null ? "-" : wifiLock.isHeld()));
        return wifiMgr.isWifiEnabled();
    }

    /**
     * Checks the discovered services against local storage to prevent performing unnecessary
     * requests.
     *
     * @return true if there are peers and missing services, false if there are no peers or no missing services
     */
    private boolean needServiceDetails() {
        LOG.debug("WifiDirectService", "needServiceDetails: there are currently " + peerDnsServices.size() + " services and " + peerDevices
                .size() + " devices");
        boolean missing = false;
        // A peer that is INVITED or CONNECTED resets the result to false and ends the scan, so any
        // such peer means no service lookup. Otherwise the result is true if some usable peer has
        // no rebuilt record. Example: peers A (available, recorded) and B (available, unrecorded)
        // give true; adding C (invited) gives false.
        for (Iterator<WifiP2pDevice> iterator = peerDevices.iterator(); iterator.hasNext(); ) {
            WifiP2pDevice wifiP2pDevice = iterator.next();
            LOG.debug("WifiDirectService", "needServiceDetails: device \"" + wifiP2pDevice.deviceName + "\", @" + wifiP2pDevice.deviceAddress + ", status \"" + statusToString(wifiP2pDevice.status) + "\", is group owner? " + (wifiP2pDevice
                    .isGroupOwner() ? "YES" : "NO"));
            if (isDeviceConnecting(wifiP2pDevice)) {
                LOG.debug("WifiDirectService", "needServiceDetails: a device is currently connecting or connected .. continue and don't search for services");
                missing = false;
                break;
            }
            if (isDeviceUsable(wifiP2pDevice)) {
                if (!hasServiceDetails(wifiP2pDevice)) {
                    LOG.debug("WifiDirectService", "needServiceDetails: we don't have current service details for " + wifiP2pDevice.deviceName);
                    missing = true;
                }
            } else {
                LOG.debug("WifiDirectService", "needServiceDetails: device is not usable");
                // Unusable peers are removed from the shared list in place, so callers that
                // forward peerDevices afterwards pass the pruned list. Peers after a connecting
                // one are not examined.
                iterator.remove();
            }
        }
        return missing;
    }

    /**
     * Wakes up the P2P channel to perform a discovery of peer devices.
     */
    public void discoverPeers() {
        // Group-only mode does not search for peers.
        if (shouldOnlyCreateGroup()) {
            LOG.info("WifiDirectService", "discoverPeers: we should be creating a group");
            return;
        }
        if (needToInitP2p.get()) {
            LOG.info("WifiDirectService", "discoverPeers: need to initialise p2p channel first");
            deviceDiscoveryStarted.set(false);
            // Before the channel exists, the request is kept in needToDiscoverPeers and the
            // started flag is cleared.
            needToDiscoverPeers.set(!shouldOnlyCreateGroup());
        } else if (manager != null) {
            LOG.info("WifiDirectService", "discoverPeers:");
            // A second discoverPeers while one is running is skipped. The flag is cleared when the
            // discovery-stopped broadcast arrives or the request fails.
            if (deviceDiscoveryStarted.getAndSet(true)) {
                LOG.info("WifiDirectService", "discoverPeers: already started - starting again seems to kill the previous one so don't");
                return;
            }
            manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
                public void onFailure(int reason) {
                    LOG.error("WifiDirectService", "discoverPeers: failed to initiate discovery .. " + errorMessage(reason));
                    deviceDiscoveryStarted.set(false);
                    // A failed request is retried through schedulePeerDiscovering one second
                    // later, as long as no connection is in progress.
                    schedulePeerDiscovering();
                }

                public void onSuccess() {
                    LOG.debug("WifiDirectService", "discoverPeers: DISCOVERY INITIATED");
                }
            });
        }
    }

    /**
     * Tells the service we have confirmed a successful TCP connection
     */
    public void onTcpConnectionConfirmed() {
        // Once the TCP link is confirmed the attempt is over, and stopDnsSd halts discovery and
        // advertising.
        connecting.set(false);
        connectedTcp.set(true);
        stopDnsSd();
        LOG.debug("WifiDirectService", "onTcpConnectionConfirmed: mConnecting? " + connecting.get() + ", mConnectedP2p? " + connectedP2p.get() + ", mConnectedTcp? " + connectedTcp.get());
    }

    /**
     * Pauses any currently running service discovery
     */
    public void pausePeerDnsSd() {
        // Only service requests are cleared; the local service stays advertised and peer device
        // discovery keeps running. Any queued service discovery run is cancelled.
        if (peerDnsSdStarted.get()) {
            LOG.debug("WifiDirectService", "pausePeerDnsSd:");
            if (needToInitP2p.get()) {
                LOG.debug("WifiDirectService", "pausePeerDnsSd: need to initialise p2p channel first");
                return;
            }
            handler.removeCallbacks(discoverServicesRunnable, "LOCAL_SERVICE_DISCOVERY");
            waitingForDnsSdRun.set(false);
            if (manager != null) {
                manager.clearServiceRequests(channel, new WifiP2pManager.ActionListener() {
                    public void onFailure(int reason) {
                        LOG.error("WifiDirectService", "pausePeerDnsSd: clearServiceRequests.onFailure .. " + errorMessage(reason));
                    }

                    public void onSuccess() {
                        LOG.info("WifiDirectService", "pausePeerDnsSd: clearServiceRequests.onSuccess .. now clearLocalServices");
                        peerDnsSdStarted.set(false);
                    }
                });
            }
        } else {
            LOG.debug("WifiDirectService", "pausePeerDnsSd: no need .. peer dns sd has not yet started");
        }
    }

    /**
     * Tells Android's WifiP2pManager that we want to destroy our current group, then resets the
     * connection state
     */
    public void reset() {
        LOG.debug("WifiDirectService", "reset: destroy group ... should we resume connection? " + (resumeConnection.get() ? "YES" : "NO"));
        LOG.debug("WifiDirectService", "reset: destroy group ... were we connecting? " + (connecting.get() ? "YES" : "NO"));
        LOG.debug("WifiDirectService", "reset: destroy group ... were devices connected? " + (connectedP2p.get() ? "YES" : "NO"));
        LOG.debug("WifiDirectService", "reset: destroy group ... were apps connected? " + (connectedTcp.get() ? "YES" : "NO"));
        // resetConnection runs on both outcomes of destroyGroup, including the failure codes it
        // reports synchronously. The flags are therefore reset even when this device owned no
        // group.
        destroyGroup(new WifiP2pManager.ActionListener() {
            public void onSuccess() {
                LOG.debug("WifiDirectService", "reset: group removal requested, will reset connection now");
                resetConnection();
            }

            public void onFailure(int reason) {
                LOG.error("WifiDirectService", "reset: group removal failed .. " + errorMessage(reason) + ", will reset connection now");
                resetConnection();
            }

            /**
             * Resets all of our connection flags and info and finally toggles wifi off and on to
             * ensure a wireless environment in which we can make a new peer connection
             */
            private void resetConnection() {
                LOG.debug("WifiDirectService", "resetConnection: reset flags");
                // All connection and discovery flags return to their initial values, the target
                // address is dropped and the retry counter is reset before Wi-Fi is cycled.
                deviceDiscoveryStarted.set(false);
                waitingForDnsSdRun.set(false);
                localDnsStarted.set(false);
                peerDnsSdStarted.set(false);
                groupCreated.set(false);
                connecting.set(false);
                connectedP2p.set(false);
                connectedTcp.set(false);
                peerConfig.deviceAddress = null;
                reconnectAttempts = 0;
                LOG.debug("WifiDirectService", "resetConnection: make sure wifi is on .. current group role " + groupRole);
                // After the toggle, the start chain runs again through scheduleP2pStart. A failed
                // toggle passes code 90 to the listener with a restart hint.
                toggleP2pOn(new WifiP2pManager.ActionListener() {
                    public void onSuccess() {
                        LOG.info("WifiDirectService", "resetConnection.onSuccess: toggleP2pOn done .. " + groupRole);
                        scheduleP2pStart();
                    }

                    public void onFailure(int reason) {
                        LOG.debug("WifiDirectService", "resetConnection: failed to enable wifi");
                        if (connectionListener != null) {
                            connectionListener.onErrorCode(reason, "Please restart WiFi to continue");
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts the timer that handles P2P connection timeouts.
     *
     * @param timeout Duration of time to specify for timeout checking
     */
    private void startConnectionTimer(long timeout) {
        LOG.debug("WifiDirectService", "startConnectionTimer: mConnectedP2p? " + connectedP2p.get());
        LOG.debug("WifiDirectService", "startConnectionTimer: mConnectingTcp? " + connectedTcp.get());
        LOG.debug("WifiDirectService", "startConnectionTimer: mConnecting? " + connecting.get());
        // Any earlier timer is cancelled first, so a new attempt replaces the deadline instead of
        // adding a second one.
        handler.removeCallbacks(connectionTimeoutRunnable, "CONNECTION_TIMER");
        if (connecting.get()) {
            LOG.debug("WifiDirectService", "startConnectionTimer: set connection timeout for " + (timeout / 1000) + " seconds");
            handler.postAtTime(connectionTimeoutRunnable, "CONNECTION_TIMER", SystemClock.uptimeMillis() + timeout);
        } else {
            LOG.error("WifiDirectService", "startConnectionTimer: we are not currently connecting, don't start timer");
        }
    }

    public void transferCancelled(String peerReference) {
        if (channelController != null) {
            channelController.markTransferCancelled(peerReference);
        } else {
            LOG.error("WifiDirectService", "transferCancelled: can't do anything .. no channel controller");
        }
    }

    /**
     * Sets the group formation role of this P2pService instance
     *
     * @param role Group Member, Group Owner, or Group Access Point
     */
    public void setGroupRole(int role) {
        groupRole = role;
    }

    /**
     * Removes listeners as long as they match what is expected to be removed
     *
     * @param expectedDataListener Data listener expected to be current
     * @param expectedConnectionListener Connection listened we except to be unset
     */
    public void unregisterListeners(WifiStatsListener expectedDataListener, WifiP2pListener expectedConnectionListener) {
        LOG.info("WifiDirectService", "unsetListeners: expected listeners .. data " + expectedDataListener + ", conn " + expectedConnectionListener);
        // Identity checks keep a departing client from clearing listeners that a newer client has
        // already registered.
        if (dataListener == expectedDataListener) {
            dataListener = null;
        }
        if (connectionListener == expectedConnectionListener) {
            connectionListener = null;
        }
        LOG.info("WifiDirectService", "unsetListeners: DONE data " + dataListener + ", conn " + connectionListener);
    }

    /**
     * Public method to allow clients to use this service as an access point.
     * Stops any peer discovery and DNS-SD, toggles wifi and then schedules the P2P start.
     */
    public void createPublicAccessPoint() {
        final long startTime = System.currentTimeMillis();
        LOG.error("WifiDirectService", "createPublicAccessPoint:");
        // Returns when role 2 is already set and either a group exists or start-up is still
        // running.
        if (isAccessPointCreatedOrCreating()) {
            LOG.error("WifiDirectService", "createPublicAccessPoint: we already have an access point");
            return;
        }
        // The role is set before anything is cancelled, so queued runnables that check
        // shouldOnlyCreateGroup skip their discovery work when they run.
        groupRole = 2;
        LOG.debug("WifiDirectService", "createPublicAccessPoint: mNeedToInitP2p? .. " + needToInitP2p.get());
        LOG.debug("WifiDirectService", "createPublicAccessPoint: sTogglingP2p? .. " + togglingP2p.get());
        // stop these actions
        final boolean deviceDiscoveryStarted = this.deviceDiscoveryStarted.getAndSet(false);
        // The discovery flags are cleared with getAndSet; the local copies with the same names
        // only feed the log line.
        final boolean needToDiscoverPeerDns = this.needToDiscoverPeerDns.getAndSet(false);
        final boolean needToDiscoverPeers = this.needToDiscoverPeers.getAndSet(false);
        LOG.error("WifiDirectService", "createPublicAccessPoint: deviceDiscoveryStarted? " + deviceDiscoveryStarted + ", needToDiscoveryPeerDns? " + needToDiscoverPeerDns + ", needToDiscoveryPeers? " + needToDiscoverPeers);
        // Queued discovery steps and the connection timer are cancelled. stopDnsSd then tears down
        // any running discovery before Wi-Fi is cycled and the start chain creates the group.
        handler.removeCallbacks(localDnsStartRunnable, "LOCAL_DNS_START");
        handler.removeCallbacks(peerDiscoveryRunnable, "PEER_DISCOVERY_START");
        handler.removeCallbacks(discoverServicesRunnable, "LOCAL_SERVICE_DISCOVERY");
        handler.removeCallbacks(connectionTimeoutRunnable, "CONNECTION_TIMER");
        stopDnsSd();
        toggleP2pOn(new WifiP2pManager.ActionListener() {
            public void onSuccess() {
                LOG.debug("WifiDirectService", "createPublicAccessPoint.onSuccess: after " + (System.currentTimeMillis() - startTime) + " mS");
                LOG.debug("WifiDirectService", "createPublicAccessPoint.onSuccess: wifi enabled? " + isWifiEnabled() + ", now initP2p? " + needToInitP2p
                        .get() + " thread " + Thread.currentThread());
                scheduleP2pStart();
            }

            public void onFailure(int reason) {
                LOG.debug("WifiDirectService", "createPublicAccessPoint: failed to enable wifi");
                if (connectionListener != null) {
                    connectionListener.onErrorCode(reason, "Please restart WiFi to continue");
                }
            }
        });
    }

    /**
     * Starts this service in the foreground on Android O and later
     *
     * @param intent Intent passed when binding
     */
    private void startAsForegroundService(Intent intent) {
        // The foreground start applies from API 26 onward; older releases skip it.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        int notifyId = intent.getIntExtra("com.zenlerio.jio.wifidirect.EXTRA_NOTIFICATION_ID", -1);
        Notification notify = intent.getParcelableExtra("com.zenlerio.jio.wifidirect.EXTRA_NOTIFICATION");
        LOG.info("WifiDirectService", "startAsForegroundService: notificationId " + notifyId);
        LOG.info("WifiDirectService", "startAsForegroundService: notification " + notify);
        // The intent must carry both a notification ID and a notification, with -1 marking a
        // missing ID. Without both, the service stays in the background.
        if (notifyId == -1 || notify == null) {
            LOG.error("WifiDirectService", "SERVICE WILL NOT RUN RELIABLY IN THE BACKGROUND WITHOUT A NOTIFICATION TO INFORM THE USER");
        } else {
            startForeground(notifyId, notify);
        }
    }

    /**
     * Registers the receivers for this bind and starts the service in the foreground.
     *
     * @param intent Intent passed when binding
     */
    private void handleBind(Intent intent) {
        // Runs on both bind and rebind, so the receivers follow the bound client's lifetime.
        registerWifiBroadcastReceiver();
        registerWifiDirectBroadcastReceiver();
        LOG.debug("WifiDirectService", "handleBind: " + intent);
        LOG.debug("WifiDirectService", "handleBind: mDataListener " + dataListener);
        LOG.debug("WifiDirectService", "handleBind: mP2pConnectionListener " + connectionListener);
        LOG.debug("WifiDirectService", "handleBind: mCurrentP2pInfo " + currentP2pInfo);
        LOG.debug("WifiDirectService", "handleBind: mThisP2pDevice " + thisP2pDevice);
        LOG.debug("WifiDirectService", "handleBind: mGroupRole " + groupRole);
        startAsForegroundService(intent);
    }

    /**
     * Asks the channel controller to start receiving files from a particular peer.
     *
     * @param peerReference Peer reference for inbound and outbound messaging
     */
    public void startReceivingFiles(String peerReference) {
        LOG.debug("WifiDirectService", "startReceivingFiles: from " + peerReference);
        if (channelController == null || peerReference == null) {
            LOG.error("WifiDirectService", "startReceivingFiles: can't start ... " + (channelController == null ? "no channel controller" : "") + " " +
                    (peerReference == null ? "no peer reference" : ""));
        } else {
            /* Only logs if the storage permissions are missing */
            checkStoragePermission();
            channelController.startReceivingFiles(peerReference);
        }
    }

    private void toggleP2pOn(final WifiP2pManager.ActionListener actionListener) {
        LOG.debug("WifiDirectService", "toggleP2pOn:");
        // The Wi-Fi cycle runs on a pool thread because each of its two waits can block for up to
        // 10 seconds. Sequence: disable and wait, pause 250 ms, enable and wait, pause 1000 ms,
        // then call the listener on that pool thread. A failed disable or enable reports onFailure
        // with code 90.
        Runnable enableWifiRunnable = new Runnable() {
            public void run() {
                LOG.debug("WifiDirectService", "toggleP2pOn.run: sTogglingP2p? " + togglingP2p.get());
                boolean enabled = false;
                if (disableWifi()) {
                    LOG.debug("WifiDirectService", "toggleP2pOn.run: disabled? " + (isWifiEnabled() ? "NO" : "YES") + " now pause 0.1s " + this);
                    sleep(250);
                    enabled = enableWifi();
                    LOG.debug("WifiDirectService", "toggleP2pOn.run: enabled? " + (enabled ? "YES" : "NO") + " now pause 0.5s " + this);
                    sleep(1000);
                } else {
                    LOG.error("WifiDirectService", "toggleP2pOn.run: failed to disable wifi");
                }
                if (actionListener != null) {
                    if (enabled) {
                        LOG.debug("WifiDirectService", "toggleP2pOn.run: wifi enabled .. actionListener " + actionListener);
                        actionListener.onSuccess();
                    } else {
                        LOG.error("WifiDirectService", "toggleP2pOn.run: failed to enable wifi");
                        actionListener.onFailure(90);
                    }
                }
                // The flag is cleared only after the listener returns, so P2P state and connection
                // broadcasts are dropped for the whole cycle.
                togglingP2p.set(false);
            }
        };
        // Holding the flag's lock makes the check-and-set plus resetP2p atomic with the callbacks
        // that read the flag under the same lock. A second toggle while one is running is skipped,
        // and its listener is not called.
        synchronized (togglingP2p) {
            LOG.debug("WifiDirectService", "toggleP2pOn: sTogglingP2p? " + togglingP2p.get());
            if (!togglingP2p.getAndSet(true)) {
                resetP2p();
                threadPool.execute(enableWifiRunnable);
            } else {
                LOG.info("WifiDirectService", "toggleP2pOn: currently toggling wifi - this happens when someone selected iOS as peer while wifi direct is being enabled");
            }
        }
    }

    public void startWithThreadPool(ThreadPoolExecutor pool) {
        LOG.info("WifiDirectService", "startWithThreadPool: " + pool);
        LOG.info("WifiDirectService", "startWithThreadPool: mStarting? " + starting.get());
        LOG.info("WifiDirectService", "startWithThreadPool: mNeedToInitP2p? " + needToInitP2p.get());
        // This must run before most operations here, since connect, requestGroupInfo,
        // startLocalDns and the toggle all submit work to this pool.
        threadPool = pool;
        startNioChannelController();
        LOG.info("WifiDirectService", "startWithThreadPool.run: startNioChannelController .. current thread " + Thread.currentThread());
        toggleP2pOn(new WifiP2pManager.ActionListener() {
            public void onSuccess() {
                LOG.info("WifiDirectService", "startWithThreadPool.run: toggleP2pOn.onSuccess");
                scheduleP2pStart();
            }

            public void onFailure(int reason) {
                LOG.debug("WifiDirectService", "startWithThreadPool.run: failed to toggle p2p");
                if (connectionListener != null) {
                    connectionListener.onErrorCode(reason, "Please restart WiFi to continue");
                }
            }
        });
        // starting is cleared as soon as the toggle is queued, not when it finishes. During the
        // toggle, togglingP2p filters the P2P state and connection callbacks instead.
        starting.set(false);
        LOG.debug("WifiDirectService", "startWithThreadPool.run: started? " + !starting.get() + " .. we should now be able to toggle and run in which ever mode was selected");
    }

    /**
     * Sends a request for the current list of known peers.
     */
    @Override
    public void onPeersChangedLegacy() {
        // Peer change notifications during start-up are ignored; otherwise the current list is
        // fetched and handled by onPeersChanged.
        if (starting.get()) {
            LOG.error("WifiDirectService", "requestPeers: currently starting, this thread " + Thread.currentThread());
            return;
        }
        if (manager != null) {
            LOG.debug("WifiDirectService", "requestPeers: get the current list of discovered peers");
            manager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
                public void onPeersAvailable(WifiP2pDeviceList wifiP2pDeviceList) {
                    final Collection<WifiP2pDevice> devices = wifiP2pDeviceList.getDeviceList();
                    onPeersChanged(devices);
                }
            });
        }
    }

    private boolean isDeviceValid(WifiP2pDevice device) {
        // Applies the same address-length test as hasPeerAddress, plus a null check on the device.
        return device != null && device.deviceAddress != null && device.deviceAddress.length() > 10;
    }

    /**
     * Simple small case where we check if our devices have details populated in the services they advertise.
     *
     * @param wifiP2pDevice device in question
     * @return true if device is in our discovered DNS list, false if needs updating or does not exist
     */
    private boolean hasServiceDetails(WifiP2pDevice wifiP2pDevice) {
        return peerDnsServices.containsKey(wifiP2pDevice.deviceAddress);
    }

    @Override
    public void onWifiEnabled() {
        // Releases the pool thread waiting in enableWifi.
        releaseWifiOnLatch();
    }

    @Override
    public void onDiscoveryChanged(boolean started) {
        LOG.debug("WifiDirectService", "onDeviceDiscoveryUpdate: started? " + started);
        // Three cases. During start-up the update is dropped; in group-only mode or during a
        // connection, only the listener hears of it; otherwise the flags drive discovery.
        if (starting.get()) {
            LOG.error("WifiDirectService", "onDeviceDiscoveryUpdate: currently starting ... ignore this update, this thread " + Thread.currentThread());
        } else if (shouldOnlyCreateGroup() || connecting.get() || connectedP2p.get()) {
            if (connectionListener != null) {
                connectionListener.onDiscoveringChanged(started);
            }
            LOG.debug("WifiDirectService", "onDeviceDiscoveryUpdate: IGNORE .. should only create group? " + shouldOnlyCreateGroup() + ", currently connecting? " + connecting
                    .get() + ", connectedP2p? " + connectedP2p.get());
        } else {
            // getAndSet records the new state and returns the old one. A start schedules service
            // discovery in one second. A stop after a running discovery, while advertising is not
            // stopped, marks the local service as not started; in role 1 it also schedules the
            // service again, which re-arms peer discovery.
            boolean alreadyStarted = deviceDiscoveryStarted.getAndSet(started);
            if (started) {
                LOG.info("WifiDirectService", "onDeviceDiscoveryUpdate: FIND PEER DNS");
                scheduleDiscoveringLocalServices(1000);
            } else {
                if (!dnsSdStopped.get() && alreadyStarted) {
                    localDnsStarted.set(false);
                    if (groupRole == 1) {
                        LOG.info("WifiDirectService", "onDeviceDiscoveryUpdate: DNS HAS NOT BEEN STOPPED SO .. RESTART LOCAL DNS AND RESTART DISCOVERING PEER DEVICES");
                        scheduleStartLocalDns();
                    }
                }
            }
            if (connectionListener != null) {
                connectionListener.onDiscoveringChanged(started);
            }
        }
    }

    private boolean isDeviceConnecting(WifiP2pDevice wifiP2pDevice) {
        // Unlike isDeviceUsable, AVAILABLE is excluded: only peers already invited or connected
        // count.
        return wifiP2pDevice.status == WifiP2pDevice.INVITED || wifiP2pDevice.status == WifiP2pDevice.CONNECTED;
    }

    /**
     * Called by a client of this service when they are ready to receive callbacks from us.
     */
    public void registerListeners(WifiStatsListener dataListener, WifiP2pListener connectionListener) {
        LOG.info("WifiDirectService", "setListeners: new listeners .. data " + dataListener + ", conn " + connectionListener);
        // The new listeners replace the old ones and are passed to an existing channel controller.
        // A known device state is replayed at once, so the client does not wait for the next
        // broadcast.
        this.dataListener = dataListener;
        this.connectionListener = connectionListener;
        if (channelController != null) {
            channelController.setConnectionListener(connectionListener);
            channelController.setDataTransferListener(dataListener);
        }
        if (thisP2pDevice != null) {
            this.connectionListener.onThisDeviceChanged(thisP2pDevice);
        }
    }

    public void stopTransfer(String peerReference) {
        LOG.info("WifiDirectService", "stopTransferring: " + peerReference);
        if (channelController != null && peerReference != null) {
            channelController.stopTransferringFiles(peerReference);
        } else {
            LOG.error("WifiDirectService", "stopTransferring: can't stop ... " + (channelController == null ? "no channel controller" : "") + " " + (peerReference == null ? "no peer reference" : ""));
        }
    }

    /**
     * Initialize a peer connection by filling the WifiP2pConfig with the target device and connecting
     *
     * @param peerRef         The peer reference of the targeted user's phone
     * @param targetDeviceAddress  The peer device address of the targeted user's device
     */
    public void connectToPeer(String peerRef, String targetDeviceAddress) {
        // A missing channel or peer reference reports state 4 and clears connecting.
        if (needToInitP2p.get() || peerRef == null) {
            LOG.error("WifiDirectService", "connectTo: " +
                    (manager == null ? "<p2p is not initialised>" : "") + " " +
                    (peerRef == null ? "<not a valid device>" : ""));
            if (connectionListener != null) {
                connectionListener.onStateChanged(4);
            }
            connecting.set(false);
        } else {
            // connecting is set before service discovery is paused, so scheduled discovery steps
            // stand down while the attempt runs.
            connecting.set(true);
            LOG.debug("WifiDirectService", "connectTo: mResumeConnection? " + resumeConnection
                    .get());
            LOG.debug("WifiDirectService", "connectTo: mConnectedP2p? " + connectedP2p.get());
            LOG.debug("WifiDirectService", "connectTo: mConnectedTcp? " + connectedTcp.get());
            LOG.debug("WifiDirectService", "connectTo: mConnecting? " + connecting.get());
            LOG.debug("WifiDirectService", "connectTo: mGroupCreated? " + groupCreated.get());
            LOG.debug("WifiDirectService", "connectTo: mLocalDnsStarted? " + localDnsStarted
                    .get());
            LOG.debug("WifiDirectService", "connectTo: mPeerDnsSdStarted? " + peerDnsSdStarted
                    .get());
            pausePeerDnsSd();
            LOG.debug("WifiDirectService", "connectTo: \"" + peerRef + "\" @" +
                    targetDeviceAddress + " from \"" + thisP2pDevice.deviceName + "\" @"
                    + thisP2pDevice.deviceAddress);
            // peerConfig is shared: retries reuse it and reset clears its address. PBC selects
            // push-button WPS setup.
            peerConfig.deviceAddress = targetDeviceAddress;
            peerConfig.wps.setup = WpsInfo.PBC;
            peerConfig.groupOwnerIntent = getGroupOwnerIntent();
            connect();
            LOG.debug("WifiDirectService", "connectTo: connect requested");
        }
    }

    /**
     * Whether a connection should be resumed to the given device address
     *
     * @param deviceAddress device address to compare with the peer config
     */
    public boolean shouldResumeConnectionTo(String deviceAddress) {
        // All four conditions must hold: a resume was requested, no attempt is in progress, a
        // target address is stored, and that address equals the one given.
        return resumeConnection.get() && !connecting.get() && hasPeerAddress() && peerConfig.deviceAddress.equals(deviceAddress);
    }

    /**
     * Convenience sleep method to prevent having lots of boilerplate Try/Catch everywhere
     *
     * @param duration time in millis
     */
    private void sleep(long duration) {
        // An interrupt ends the pause early and is otherwise ignored.
        try {
            Thread.sleep(duration);
        } catch (InterruptedException ignore) {
        }
    }

    @Override
    public void onWifiDisabled() {
        // Releases the pool thread waiting in disableWifi.
        releaseWifiOffLatch();
    }

    @Override
    public void onP2pStateChanged(boolean enabled) {
        LOG.debug("WifiDirectService", "onWifiDirectUpdate: WiFi P2P is " + (enabled ? "ENABLED" : "DISABLED"));
        // The enabled state is stored even during start-up or a toggle, so later createGroup and
        // startLocalDns checks see it. Deferred steps and the listener run only outside those
        // phases. Local advertising takes priority over group creation, and only one step runs per
        // event.
        p2pEnabled.set(enabled);
        LOG.debug("WifiDirectService", "onWifiDirectUpdate: need it initP2p " + (needToInitP2p
                .get() ? "YES" : "NO"));
        if (starting.get()) {
            LOG.info("WifiDirectService", "onWifiDirectUpdate: currently starting.. ignore this update, this thread " + Thread.currentThread());
        } else {
            synchronized (togglingP2p) {
                if (togglingP2p.get()) {
                    LOG.debug("WifiDirectService", "onWifiDirectUpdate: we are currently toggling .. ignore this update");
                    return;
                }
            }
            if (needToStartLocalDns.getAndSet(false)) {
                scheduleStartLocalDns();
            } else if (needToCreateGroup.getAndSet(false)) {
                scheduleGroupCreation();
            }
            if (connectionListener != null) {
                connectionListener.onEnabledChanged(enabled);
            }
        }
    }

    private void acquireWifiLock(WifiManager wifiMgr) {
        // The lock is created on first use in high-performance mode and is reference-counted, so
        // each acquire adds a hold that one release removes.
        if (wifiLock == null) {
            wifiLock = wifiMgr.createWifiLock(
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.zenlerio.jio.wifi");
            wifiLock.setReferenceCounted(true);
        }
        wifiLock.acquire();
        LOG.info("WifiDirectService", "acquireWifiLock .. is held? " + wifiLock.isHeld());
    }

    private void destroyGroup(WifiP2pManager.ActionListener actionListener) {
        // Failure codes: 101 when the channel needs initialising, 102 when no group exists or no
        // connection info is known, and 103 when another device owns the group.
        if (needToInitP2p.get()) {
            LOG.info("WifiDirectService", "destroyGroup: need to initialise p2p channel first");
            if (actionListener != null) {
                actionListener.onFailure(101);
            }
        } else if (shouldOnlyCreateGroup() || (currentP2pInfo != null && currentP2pInfo.isGroupOwner)) {
            // groupCreated is cleared before removal is requested. If the manager is null, no
            // request is made.
            if (groupCreated.getAndSet(false)) {
                LOG.debug("WifiDirectService", "destroy group: remove group");
                if (manager != null) {
                    manager.removeGroup(channel, actionListener);
                }
            } else if (actionListener != null) {
                actionListener.onFailure(102);
            }
            LOG.info("WifiDirectService", "destroyGroup: DONE");
        } else {
            LOG.error("WifiDirectService", "destroyGroup: this device does not own the group .. " + currentP2pInfo);
            if (actionListener != null) {
                actionListener.onFailure(currentP2pInfo == null ? 102 : 103);
            }
        }
    }

    /**
     * Rebuilds the device description from its parts in the DNS TXT record.
     *
     * @param dnsSdTxtRecord the received DNS TXT record
     * @return true if the record held device description parts
     */
    private boolean recreateDeviceDescriptionFromParts(Map<String, String> dnsSdTxtRecord) {
        LOG.debug("WifiDirectService", "recreateDeviceDescriptionFromParts: " + dnsSdTxtRecord);
        // The count and part keys are removed from the same map that is later passed to the
        // listener, which then holds one decoded device value in their place.
        if (!dnsSdTxtRecord.containsKey("device_part_count")) {
            return false;
        }
        String partCountValue = dnsSdTxtRecord.remove("device_part_count");
        int partCount;
        try {
            partCount = Integer.parseInt(partCountValue);
        } catch (NumberFormatException e) {
            LOG.error("WifiDirectService", "recreateDeviceDescriptionFromParts: invalid part count " + partCountValue);
            return false;
        }
        // The count may not exceed the entries left. Example: a record with port, timestamp,
        // device_part_0, device_part_1 and device_part_count 2 has four entries once the count is
        // removed. Parts 0 and 1 are then joined in order and base64-decoded.
        if (partCount < 0 || partCount > dnsSdTxtRecord.size()) {
            LOG.error("WifiDirectService", "recreateDeviceDescriptionFromParts: part count " + partCount + " does not match record");
            return false;
        }
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < partCount; index++) {
            builder.append(dnsSdTxtRecord.remove("device_part_" + index));
        }
        dnsSdTxtRecord.put("device", ChannelCiphers.base64Decode(builder.toString()));
        return true;
    }

    /**
     * @return an interpretive message describing the WifiP2pManager error.
     */
    private String errorMessage(int errorCode) {
        // The SDK codes get their own messages, and 101 to 103 are the codes destroyGroup reports.
        // Any other value maps to the general message.
        switch (errorCode) {
            // These errors are supplied by the Android SDK
            case WifiP2pManager.P2P_UNSUPPORTED:
                return "P2P isn't supported on this device.";
            case WifiP2pManager.BUSY:
                return "manager is busy.";
            case WifiP2pManager.NO_SERVICE_REQUESTS:
                return "NO SERVICE REQUEST ADDED.";

            // These errors are custom
            case 101:
                return "no wifi direct manager";
            case 102:
                return "no group created";
            case 103:
                return "not group owner";
            default:
                return "general error";
        }
    }

    public String statusToString(int status) {
        // INVITED is shown as connecting and FAILED as a connection failure; unknown values fall
        // back to Unavailable.
        switch (status) {
            case WifiP2pDevice.CONNECTED:
                return "Connected";
            case WifiP2pDevice.INVITED:
                return "Connecting";
            case WifiP2pDevice.FAILED:
                return "Connection Failed";
            case WifiP2pDevice.AVAILABLE:
                return "Available";
            case WifiP2pDevice.UNAVAILABLE:
                return "Unavailable";
            default:
                return "Unavailable";
        }
    }

    /**
     * Local binder: bound clients in the same process call getService and then use the service's
     * public methods directly.
     */
    public class WifiBinder extends Binder {
        public WifiDirectService getService() {
            // Return this service so clients can call public methods
            return WifiDirectService.this;
        }
    }

    /**
     * Splits the encoded device description into parts of up to DEVICE_PART_LENGTH characters
     *
     * @param serviceRecord The dns service record being prepared as a local service
     */
    private void splitDeviceDescription(Map<String, String> serviceRecord) {
        // The description is base64-encoded and cut into 200-character parts, with the last one
        // shorter. Example: 450 encoded characters give device_part_0 (0–200), device_part_1
        // (200–400) and device_part_2 (400–450), with a count of 3.
        // recreateDeviceDescriptionFromParts reverses this on the receiving side.
        String deviceDescription = ChannelCiphers.base64Encode(this.deviceDescription);
        int stringLength = deviceDescription.length();
        int index = 0;
        int start = 0;
        while (start < stringLength) {
            int end = start + DEVICE_PART_LENGTH;
            if (end > deviceDescription.length()) {
                end = deviceDescription.length();
            }
            String segment = deviceDescription.substring(start, end);
            serviceRecord.put("device_part_" + index, segment);
            start = start + DEVICE_PART_LENGTH;
            index++;
        }
        /* Finally, put a record for the total number of device parts */
        serviceRecord.put("device_part_count", String.valueOf(index));
    }

    /**
     * Stores the new state of this device and passes it on to the connection listener if the
     * device is valid
     *
     * @param newDevice the current state of this device
     */
    @Override
    public void onThisDeviceChanged(WifiP2pDevice newDevice) {
        // The state is stored even when invalid, so registerListeners may replay it. Only devices
        // with a plausible address are forwarded here.
        thisP2pDevice = newDevice;
        LOG.debug("WifiDirectService", "onThisDeviceChange: " + (newDevice == null ? "-" : newDevice.deviceName + " @ " +
                newDevice.deviceAddress + ", status " + statusToString(newDevice.status) + ", grp ownr? " + newDevice.isGroupOwner()));
        LOG.debug("WifiDirectService", "onThisDeviceChange: device is service discovery capable? " + (newDevice == null ? "-" : newDevice
                .isServiceDiscoveryCapable()));
        LOG.debug("WifiDirectService", "onThisDeviceChange: primary device type " + ((newDevice != null) ? newDevice
                .primaryDeviceType : "-"));
        LOG.debug("WifiDirectService", "onThisDeviceChange: data listener " + dataListener);
        LOG.debug("WifiDirectService", "onThisDeviceChange: connection listener " + connectionListener);
        if (!isDeviceValid(thisP2pDevice)) {
            LOG.debug("WifiDirectService", "onThisDeviceChange: NOT A VALID P2P DEVICE .. are we connecting? " + connecting
                    .get() + ", connectedP2p? " + connectedP2p.get());
        } else {
            if (connectionListener != null) {
                connectionListener.onThisDeviceChanged(thisP2pDevice);
            }
        }
    }

    /**
     * A collection of the currently-known peers gets passed here. Unless we only create a group,
     * refresh our dns service information as needed
     *
     * @param devices The list of current devices that return with our peer list request
     */
    @Override
    public void onPeersChanged(Collection<WifiP2pDevice> devices) {
        if (starting.get()) {
            LOG.error("WifiDirectService", "onPeerListUpdate: currently starting, this thread " + Thread.currentThread());
        } else if (needToInitP2p.get()) {
            LOG.error("WifiDirectService", "onPeerListUpdate: need to initialise p2p, this thread " + Thread.currentThread());
        } else {
            // The list object is cleared and refilled in place, and the listener receives this
            // same list, not a copy.
            peerDevices.clear();
            if (devices != null && !devices.isEmpty()) {
                peerDevices.addAll(devices);
            }
            LOG.debug("WifiDirectService", "onPeerListUpdate: we have " + peerDevices.size() + " peer devices");
            LOG.debug("WifiDirectService", "onPeerListUpdate: are we currently connecting? " + connecting
                    .get() + " or connectedP2p? " + connectedP2p.get());
            // In group-only mode, the list is forwarded without service lookup or pruning.
            if (shouldOnlyCreateGroup()) {
                LOG.error("WifiDirectService", "onPeerListUpdate: we are only creating a group .. ignore peer list updates");
                if (connectionListener != null) {
                    connectionListener.onPeerListUpdated(peerDevices);
                }
                return;
            }
            // needServiceDetails runs only when the earlier conditions hold, so unusable peers are
            // pruned only while no connection is in progress.
            if (!peerDevices.isEmpty() && !connecting.get() && !connectedP2p.get() && needServiceDetails()) {
                LOG.debug("WifiDirectService", "onPeerListUpdate: there are now " + peerDevices.size() + " peers");
                LOG.info("WifiDirectService", "onPeerListUpdate: FIND PEER DNS-SD");
                scheduleDiscoveringLocalServices(3000);
            }
            // With no peers, the stored records are dropped. Unless advertising was stopped, the
            // local service restarts after one second, which also re-arms peer discovery.
            if (peerDevices.isEmpty()) {
                peerDnsServices.clear();
                LOG.info("WifiDirectService", "onPeerListUpdate: we don't have any valid peers .. schedule discovery again .. do we need to re-init p2p?");
                if (!dnsSdStopped.get()) {
                    LOG.info("WifiDirectService", "onPeerListUpdate: DNS HAS NOT BEEN STOPPED SO .. RESTART LOCAL DNS AND RESTART DISCOVERING PEER DEVICES?");
                    localDnsStarted.set(false);
                    scheduleStartLocalDns();
                }
            }

            // Send fresh list to UI
            if (connectionListener != null) {
                connectionListener.onPeerListUpdated(peerDevices);
            }
        }
    }

    /**
     * Handles a change of the P2P connection: retries a failed connection, reports a dropped one
     * or requests the group info of a formed group.
     *
     * @param info the current P2P connection info
     */
    @Override
    public void onPeerConnectionChanged(WifiP2pInfo info) {
        LOG.debug("WifiDirectService", "onPeerConnectionChanged: p2p info .. " + info);
        // Updates during start-up or a Wi-Fi toggle are dropped. In group-only mode, only the
        // group info is refreshed.
        if (starting.get()) {
            LOG.info("WifiDirectService", "onPeerConnectionChanged: currently starting.. ignore this update, this thread " + Thread.currentThread());
            return;
        }
        synchronized (togglingP2p) {
            if (togglingP2p.get()) {
                LOG.debug("WifiDirectService", "onPeerConnectionChanged: we are currently toggling .. ignore this update");
                return;
            }
        }
        LOG.debug("WifiDirectService", "onPeerConnectionChanged: need to init p2p? " + (needToInitP2p.get() ? "YES" : "NO"));
        LOG.debug("WifiDirectService", "onPeerConnectionChanged: group formed? " + (info == null ? "no" : info.groupFormed));
        LOG.debug("WifiDirectService", "onPeerConnectionChanged: group owner address " + (info == null ? "-" : info.groupOwnerAddress));
        if (shouldOnlyCreateGroup()) {
            LOG.info("WifiDirectService", "onPeerConnectionChanged: we should only be creating a group");
            requestGroupInfo();
            return;
        }
        // Service discovery pauses on any connection change. The new state is swapped in with
        // getAndSet, so the old values choose the outcome: no group after an attempt retries, no
        // group after a formed one reports state 6, and a formed group requests group info.
        // connecting is cleared in every case.
        pausePeerDnsSd();
        currentP2pInfo = info;
        boolean connected = info != null && info.groupFormed;
        LOG.debug("WifiDirectService", "onPeerConnectionChanged: connectedTcp? " + connectedTcp.get());
        boolean wasConnectedP2p = connectedP2p.getAndSet(connected);
        LOG.debug("WifiDirectService", "onPeerConnectionChanged: wasConnectedP2p? " + wasConnectedP2p + ", isConnected? " + connected);
        boolean wasConnecting = connecting.getAndSet(false);
        LOG.debug("WifiDirectService", "onPeerConnectionChanged: wasConnecting? " + wasConnecting);
        if (!connected) {
            if (wasConnecting) {
                LOG.debug("WifiDirectService", "onPeerConnectionChanged: failed to connect .. try again");
                retryConnection();
            } else if (wasConnectedP2p) {
                LOG.debug("WifiDirectService", "onPeerConnectionChanged: connection failed");
                LOG.error("WifiDirectService", "onPeerConnectionChanged: CONNECTION WAS DROPPED");
                LOG.debug("WifiDirectService", "onPeerConnectionChanged: group created? " + groupCreated.get());
                if (connectionListener != null) {
                    connectionListener.onStateChanged(6);
                }
            }
        } else {
            if (connectedP2p.get() && resumeConnection.getAndSet(false)) {
                LOG.info("WifiDirectService", "onPeerConnectionChanged: we have resumed the connection");
            }
            requestGroupInfo();
        }
    }

    /**
     * Updates the group state and peer device from the requested group info
     *
     * @param group the current group, or null if there is none
     */
    private void onGroupUpdate(WifiP2pGroup group) {
        LOG.info("WifiDirectService", "onGroupUpdate: shouldOnlyCreateGroup? " + shouldOnlyCreateGroup());
        LOG.info("WifiDirectService", "onGroupUpdate: mNeedToCreateGroup? " + needToCreateGroup.get());
        // groupCreated follows the presence of a group, and a pending creation request is dropped
        // once a group exists.
        groupCreated.set(group != null);
        LOG.info("WifiDirectService", "onGroupUpdate: group created? " + groupCreated.get());
        if (groupCreated.get() && needToCreateGroup.get()) {
            needToCreateGroup.set(false);
        }
        if (group != null) {
            LOG.debug("WifiDirectService", "onGroupUpdate: wifiP2pGroup " + group);
            // The peer is recorded as the owner only when this device joined as a client. When
            // this device owns the group, the previous peer value is kept.
            if (!group.isGroupOwner()) {
                peerP2pDevice = group.getOwner();
            }
        } else {
            peerP2pDevice = null;
        }
        LOG.debug("WifiDirectService", "onGroupUpdate: resume connection? " + resumeConnection.get());
        LOG.debug("WifiDirectService", "onGroupUpdate: connecting? " + connecting.get());
        LOG.debug("WifiDirectService", "onGroupUpdate: connectedP2p? " + connectedP2p.get());
        LOG.debug("WifiDirectService", "onGroupUpdate: connectedTcp? " + connectedTcp.get());
        LOG.debug("WifiDirectService", "onGroupUpdate: This " + thisP2pDevice);
        LOG.debug("WifiDirectService", "onGroupUpdate: Peer " + peerP2pDevice);
        LOG.debug("WifiDirectService", "onGroupUpdate: mP2pConnectionListener " + connectionListener);
        if (connectionListener != null) {
            connectionListener.onConnectionInfo(currentP2pInfo, group);
        }
        // In group-only mode, a missing group schedules another creation attempt 0.5 seconds
        // later.
        if (shouldOnlyCreateGroup() && !groupCreated.get()) {
            LOG.error("WifiDirectService", "onGroupUpdate: try create the group again");
            scheduleGroupCreation();
        }
        LOG.debug("WifiDirectService", "onGroupUpdate: DONE .. mPeerDnsSdStarted? " + peerDnsSdStarted.get() + " mDeviceDiscoveryStarted? " + deviceDiscoveryStarted
                .get() + " mDnsSdStopped? " + dnsSdStopped.get());
    }

    /**
     * Creates a secure TCP connection to a peer through the channel controller, restarting the
     * controller if it is not running.
     *
     * @param thisDeviceId       Our device reference
     * @param peerReference      Peer reference of waiting recipient
     * @param address            IP Address to connect with
     * @param port               Port number to connect to
     * @param reconnectSupported whether the peer supports reconnecting with the keys already shared
     */
    public void createSecurePeerTcpConnection(String thisDeviceId, String peerReference, InetAddress address, int port, boolean reconnectSupported) {
        LOG.info("WifiDirectService", "createSecurePeerTcpConnection: " +
                "thisDeviceId " + thisDeviceId +
                ", peerReference " + peerReference +
                ", peerIp " + address +
                ", peerPort " + port);
        LOG.debug("WifiDirectService", "createSecurePeerTcpConnection: mChannelController (" + channelController + ") is running? " + (channelController.isRunning() ? "YES" : "NO"));
        // A stopped controller is started again before use.
        if (!channelController.isRunning()) {
            LOG.debug("WifiDirectService", "createSecurePeerTcpConnection: CHANNEL CONTROLLER IS NOT RUNNING .. NEED TO START / RESTART?");
            channelController.start();
        }
        // connecting is set before the 10-second timer so that startConnectionTimer actually posts
        // it. onTcpConnectionConfirmed later clears connecting.
        connecting.set(true);
        connectedTcp.set(false);
        startConnectionTimer(10000);
        LOG.debug("WifiDirectService", "createSecurePeerTcpConnection: mConnecting? " + connecting.get() + ", mConnectedP2p? " + connectedP2p.get() + ", mConnectedTcp? " + connectedTcp.get());
        channelController.createSecurePeerTcpConnection(thisDeviceId, peerReference, address, port, reconnectSupported);
    }

    /**
     * Secures the TCP connection between this device and a peer through the channel controller
     *
     * @param localDeviceId      Our localDeviceId reference (Peer Reference)
     * @param recipientPeerRef   Peer reference of waiting recipient
     * @param reconnectSupported whether the peer supports reconnecting with the keys already shared
     */
    public void securePeerTcpConnection(String localDeviceId, String recipientPeerRef, boolean reconnectSupported) {
        LOG.debug("WifiDirectService", "securePeerTcpConnection: between " + localDeviceId + " and " + recipientPeerRef);
        LOG.debug("WifiDirectService", "securePeerTcpConnection: mConnecting? " + connecting.get() + ", mConnectedP2p? " + connectedP2p.get() + ", mConnectedTcp? " + connectedTcp.get());
        // Delegates to the controller without changing any state here; the flags are only logged.
        channelController.securePeerTcpConnection(localDeviceId, recipientPeerRef, reconnectSupported);
    }

    /**
     * synchronized serialises JSON sends through this method on the service's monitor. Returns
     * false without a controller or peer reference, and the controller's result otherwise.
     */
    public synchronized boolean sendJson(String peerReference, JSONObject json) {
        if (channelController == null || peerReference == null) {
            LOG.error("WifiDirectService", "sendJSON: can't send ... " + (channelController == null ? "no channel controller" : "") + " " + (peerReference == null ? "no peer reference" : ""));
            return false;
        }
        return channelController.sendJSON(peerReference, json);
    }

    /**
     * Requests a file from another peer
     *
     * @param peerReference    The peer from which we are requesting a file
     * @param fileId           The fileId of the file being received
     * @param downloadFilePath The path the received file is written to
     * @param expectedFileSize The expected size of the file
     * @param jsonRequest      The JSON request sent to the peer
     */
    public void requestFile(String peerReference, String fileId, String downloadFilePath, long expectedFileSize, String jsonRequest) {
        // Nothing is requested without a controller and a peer reference; the failure is only
        // logged.
        if (channelController == null || peerReference == null) {
            LOG.error("WifiDirectService", "requestFile: can't request ... " + (channelController == null ? "no channel controller" : "") + " " + (peerReference == null ? "no peer reference" : ""));
        } else {
            LOG.debug("WifiDirectService", "requestFile: device " + peerReference + ", fileId " + fileId + ", downloadFilePath " + downloadFilePath + ", expectedFileSize " + expectedFileSize + ", jsonRequest " + jsonRequest);
            channelController.requestFile(peerReference, fileId, downloadFilePath, expectedFileSize, jsonRequest);
        }
    }

    public void sendFile(String peerReference, String filePath, long startingPosition) {
        // Same guard as requestFile; startingPosition is passed to the controller unchanged.
        if (channelController == null || peerReference == null) {
            LOG.error("WifiDirectService", "sendFile: can't send ... " + (channelController == null ? "no channel controller" : "") + " " + (peerReference == null ? "no peer reference" : ""));
        } else {
            LOG.debug("WifiDirectService", "sendFile: device " + peerReference + ", filePath " + filePath + ", starting at " + startingPosition);
            channelController.sendFile(peerReference, filePath, startingPosition);
        }
    }

    /**
     * Rebuilds the device description of a discovered peer service, stores the service and
     * passes the record on to the connection listener.
     */
    private final WifiP2pManager.DnsSdTxtRecordListener dnsSdTxtRecordListener =
            new WifiP2pManager.DnsSdTxtRecordListener() {
                @Override
                public void onDnsSdTxtRecordAvailable(String deviceRef, Map<String, String> dnsSdTxtRecord, WifiP2pDevice sourceDevice) {
                    LOG.debug("WifiDirectService", "onDnsSdTxtRecordAvailable: fullDomain " + deviceRef);
                    LOG.debug("WifiDirectService", "onDnsSdTxtRecordAvailable: p2p device " +
                            sourceDevice);
                    // The record is stored only when device parts were found. Once no usable peer
                    // lacks a record, service requests are paused; otherwise the scheduled
                    // discovery cycle continues.
                    boolean recreated = recreateDeviceDescriptionFromParts(dnsSdTxtRecord);
                    if (recreated) {
                        peerDnsServices.put(sourceDevice.deviceAddress, deviceRef);
                        if (!needServiceDetails()) {
                            /* End service discovery requests if we have stored Service information for all
                             * peer devices. On the other hand if we don't have a peer device's information
                             * let that periodic check run again in another cycle */
                            pausePeerDnsSd();
                        }
                    }
                    // The listener gets every record, including those without device parts, with
                    // the rebuilt device value in place of the parts.
                    if (connectionListener != null) {
                        connectionListener.onServiceAvailable(deviceRef, dnsSdTxtRecord, sourceDevice);
                    }
                }
            };

    private final WifiP2pManager.ChannelListener channelListener = new WifiP2pManager.ChannelListener() {
        public void onChannelDisconnected() {
            // Channel loss is only logged; the channel is rebuilt only through resetP2p and
            // initP2p.
            LOG.error("WifiDirectService", "onChannelDisconnected: IGNORED");
        }
    };

    private final WifiP2pManager.DnsSdServiceResponseListener dnsSdServiceListener = new WifiP2pManager.DnsSdServiceResponseListener() {
        // Only logs; service data is taken from the TXT record listener.
        public void onDnsSdServiceAvailable(String instanceName, String registrationType,
                                            WifiP2pDevice srcDevice) {
            LOG.debug("WifiDirectService", "onDnsSdServiceAvailable instanceName " +
                    instanceName);
            LOG.debug("WifiDirectService", "onDnsSdServiceAvailable registrationType " +
                    registrationType);
            LOG.debug("WifiDirectService", "onDnsSdServiceAvailable resourceType " +
                    srcDevice);
        }
    };

    private final WifiP2pManager.ActionListener clearLocalServicesListener = new WifiP2pManager.ActionListener() {
        public void onSuccess() {
            LOG.debug("WifiDirectService", "clearLocalServices.onSuccess: this thread " + Thread.currentThread());
            // Without a controller there is no port to advertise, so the start is abandoned and
            // the flag freed for another attempt.
            if (channelController == null) {
                LOG.error("WifiDirectService", "clearLocalServices.onSuccess: no channel controller");
                localDnsStarted.set(false);
                return;
            }
            final int port = channelController.getServerPort();
            LOG.info("WifiDirectService", "clearLocalServices.onSuccess: port " + port);
            Map<String, String> dnsTxtRecord = new HashMap<>();
            // The record carries the controller's server port, the current time and the device
            // parts.
            dnsTxtRecord.put("port", String.valueOf(port));
            dnsTxtRecord.put("timestamp", String.valueOf(System.currentTimeMillis()));
            splitDeviceDescription(dnsTxtRecord);
            LOG.debug("WifiDirectService", "clearLocalServices.onSuccess: dns txt record " + dnsTxtRecord);
            /* Populates a ServiceInfo instance that is managed by our mManager */
            WifiP2pDnsSdServiceInfo serviceInfo = WifiP2pDnsSdServiceInfo.newInstance(
                    serviceName, "_jioswitch.udp", dnsTxtRecord);
            LOG.debug("WifiDirectService", "clearLocalServices.onSuccess: serviceInfo " + serviceInfo);
            if (manager != null) {
                // A successful add marks advertising as started and, if localDnsStartRunnable
                // armed it, schedules peer discovery.
                manager.addLocalService(channel, serviceInfo, new WifiP2pManager.ActionListener() {
                    public void onSuccess() {
                        LOG.debug("WifiDirectService", "addLocalService.onSuccess LOCAL DNS ADDED");
                        localDnsStarted.set(true);
                        LOG.debug("WifiDirectService", "addLocalService.onSuccess LOOK FOR PEERS? " + needToDiscoverPeers.get());
                        if (needToDiscoverPeers.getAndSet(false)) {
                            LOG.error("WifiDirectService", "addLocalService.onSuccess: we need to start looking for peer p2p devices .. schedulePeerDiscovering");
                            // Clearing the started flag keeps discoverPeers from skipping the
                            // request as already running.
                            boolean wasDiscovering = deviceDiscoveryStarted.getAndSet(false);
                            LOG.debug("WifiDirectService", "addLocalService.onSuccess: was already discovering peers? " + wasDiscovering);
                            schedulePeerDiscovering();
                        }
                        LOG.debug("WifiDirectService", "addLocalService.onSuccess: DONE");
                    }

                    public void onFailure(int reason) {
                        LOG.error("WifiDirectService", "addLocalService.onFailure: ADD DNS FAILED .. " + errorMessage(reason) + ", thread " + Thread.currentThread());
                        localDnsStarted.set(false);
                        // Peer discovery still goes ahead after a failed add.
                        if (needToDiscoverPeers.getAndSet(false)) {
                            LOG.info("WifiDirectService", "addLocalService.onSuccess: even with failure we can start looking for peer p2p devices .. schedulePeerDiscovering");
                            schedulePeerDiscovering();
                        }
                    }
                });
            }
        }

        public void onFailure(int reason) {
            LOG.error("WifiDirectService", "clearLocalServices.onFailure: ADDING DNS FAILED .. " + errorMessage(reason) + ", thread " + Thread.currentThread());
            // A failed clear re-arms needToStartLocalDns for the next P2P state change.
            localDnsStarted.set(false);
            needToStartLocalDns.set(true);
        }
    };

    /**
     * A simple Queueable Runnable that starts discovery of peer DNS-SD services
     */
    private final Runnable discoverServicesRunnable = new Runnable() {
        @Override
        public void run() {
            // The wait flag is released first so discoverPeerDns can claim it. The state checks
            // run again because a connection may have started during the delay.
            waitingForDnsSdRun.set(false);
            if (!connectedP2p.get() && !connecting.get() && !shouldOnlyCreateGroup()) {
                LOG.info("WifiDirectService", "mDnsSdRunnable.run: FIND PEER DNS-SD");
                discoverPeerDns();
            }
        }
    };

    /**
     * A simple Queueable Runnable that runs discovery for peer devices
     */
    private final Runnable peerDiscoveryRunnable = new Runnable() {
        @Override
        public void run() {
            // State is re-checked at run time, since a connection may have started during the
            // one-second delay.
            if (!connectedP2p.get() && !connecting.get() && !shouldOnlyCreateGroup()) {
                LOG.info("WifiDirectService", "mPeerDiscoveryRunnable.run: NEED TO DISCOVER PEERS");
                discoverPeers();
            }
        }
    };

    /**
     * A simple Queueable Runnable that runs the start of the local dns
     */
    private final Runnable localDnsStartRunnable = new Runnable() {
        @Override
        public void run() {
            if (!connectedP2p.get() && !connecting.get() && !shouldOnlyCreateGroup()) {
                LOG.info("WifiDirectService", "mLocalDnsStartRunnable.run: NEED TO START LOCAL DNS");
                // Arms peer discovery to follow once the local service has been added.
                needToDiscoverPeers.set(true);
                startLocalDns();
            }
        }
    };

    /**
     * A simple Queueable Runnable that creates the group if it is still needed
     */
    private final Runnable groupCreationRunnable = new Runnable() {
        @Override
        public void run() {
            LOG.error("WifiDirectService", "mGroupCreationRunnable.run: shouldOnlyCreateGroup? " + shouldOnlyCreateGroup());
            LOG.error("WifiDirectService", "mGroupCreationRunnable.run: mGroupCreated? " + groupCreated.get());
            // Runs creation only if the role is still 2 and no group has appeared since
            // scheduling.
            if (shouldOnlyCreateGroup() && !groupCreated.get()) {
                LOG.info("WifiDirectService", "mGroupCreationRunnable.run: NEED TO CREATE GROUP");
                createGroup();
            }
        }
    };

    /**
     * A simple Queueable Runnable that flags what to start next and initialises P2P if needed
     */
    private final Runnable p2pStartRunnable = new Runnable() {
        @Override
        public void run() {
            LOG.debug("WifiDirectService", "mP2pStartRunnable.run: wifi enabled? " +
                    isWifiEnabled() +
                    ", need to init p2p? " +
                    needToInitP2p.get());
            // Sets exactly one deferred flag according to the role. If the channel needs
            // initialising, initP2p consumes the flag at once; otherwise it waits for the next P2P
            // state change.
            if (!shouldOnlyCreateGroup()) {
                needToStartLocalDns.set(true);
            } else {
                needToCreateGroup.set(true);
            }
            LOG.info("WifiDirectService", "mP2pStartRunnable.run: mNeedToStartLocalDns? " +
                    needToStartLocalDns.get());
            LOG.info("WifiDirectService", "mP2pStartRunnable.run: mNeedToCreateGroup? " +
                    needToCreateGroup.get());
            if (needToInitP2p.getAndSet(false)) {
                LOG.debug("WifiDirectService", "mP2pStartRunnable.run: initP2p");
                initP2p();
            }
        }
    };

    /**
     * Once old service requests are cleared, adds a new service request and discovers peer services
     */
    private final WifiP2pManager.ActionListener addServiceRequestListener = new WifiP2pManager.ActionListener() {
        public void onSuccess() {
            // If the channel was lost after the clear, discovery is abandoned and the started flag
            // is freed.
            if (needToInitP2p.get()) {
                LOG.info("WifiDirectService", "mAddServiceRequestActionListener.onSuccess: need to initialise p2p channel first");
                peerDnsSdStarted.set(false);
            } else {
                WifiP2pDnsSdServiceRequest serviceRequest = WifiP2pDnsSdServiceRequest
                        .newInstance();
                LOG.debug("WifiDirectService", "mAddServiceRequestListener: clearServiceRequests.onSuccess - NOW ADD NEW SERVICE REQUEST " + serviceRequest);
                if (manager != null) {
                    // The chain runs clear, add, then discover, with each success starting the
                    // next step. A successful discovery schedules another cycle in 5 seconds.
                    manager.addServiceRequest(channel, serviceRequest, new WifiP2pManager.ActionListener() {
                        public void onSuccess() {
                            LOG.debug("WifiDirectService", "mAddServiceRequestListener: addServiceRequest.onSuccess - NOW DISCOVER SERVICES");
                            peerDnsSdStarted.set(true);
                            if (manager != null) {
                                manager.discoverServices(channel, new WifiP2pManager.ActionListener() {
                                    public void onSuccess() {
                                        LOG.debug("WifiDirectService", "mAddServiceRequestListener: discoverServices.onSuccess .. queue up next one");
                                        scheduleDiscoveringLocalServices(5000);
                                    }

                                    public void onFailure(int reason) {
                                        LOG.error("WifiDirectService", "mAddServiceRequestListener: discoverServices.onFailure .. " + errorMessage(reason));
                                        peerDnsSdStarted.set(false);
                                    }
                                });
                            }
                        }

                        public void onFailure(int reason) {
                            LOG.error("WifiDirectService", "findPeerDnsSd: addServiceRequest.onFailure .. " + errorMessage(reason));
                            // Any failure in the chain clears peerDnsSdStarted, so the next
                            // discoverPeerDns can start over.
                            peerDnsSdStarted.set(false);
                        }
                    });
                }
            }
        }

        public void onFailure(int reason) {
            // A failed clear of the old requests frees the flag as well.
            LOG.error("WifiDirectService", "findPeerDnsSd: removeServiceRequest.onFailure .. " + errorMessage(reason));
            peerDnsSdStarted.set(false);
        }
    };
}
