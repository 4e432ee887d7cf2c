/*
 * Connects the replication engine to a Wi-Fi Direct background service: it starts and binds
 * WifiDirectService, hands it listener adapters, and receives peer, group and connection callbacks
 * in return. Discovered peers are kept in a map and one current peer is chosen. Engine calls such
 * as JSON sends, file requests and cancels go to the service under that peer's device address;
 * results go back to the EventSink, and status goes to a UI Handler as numbered messages.
 * startPeerConnectionService must run first, since it builds the listeners and local device that
 * later callbacks use. sendSyncJson blocks on a shared lock until clearPending runs or 10 seconds
 * pass.
 */
package com.zenlerio.jio.jiocore.wifidirect;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.zenlerio.jio.jiocore.EventSink;
import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.messaging.TransferCallbacks;
import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.NetworkUtils;
import com.zenlerio.jio.jiocore.support.ThreadManager;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.wifi.WifiDirectService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * finishCalled and transferCancelled are only ever set to true and never back, so the cleanup in
 * finish and the cancel forwarding in onCancelTransfer each run at most once per instance, even if
 * the service is started again on the same instance.
 */
public class JioWifiDirectManager implements TransferCallbacks {

    private static final FileLogger LOG = FileLogger.getInstance();
    /**
     * Discovered peers. Entries from p2p callbacks are stored under the WifiP2pDevice MAC address,
     * while onPeerDeviceDescription stores under PeerDevice.getDeviceAddress(). Writes hold the
     * map's own monitor, and getPeerDevices hands out a copy rather than the map.
     */
    private final HashMap<String, PeerDevice> peerDevices = new HashMap<>();
    /**
     * Set by the first onConnectionResult so handleConfirmedConnection runs once per connection.
     * onThisDeviceUpdated clears it when this device reports it is not connectable, which lets the
     * next connection result confirm again.
     */
    private final AtomicBoolean connectionConfirmed = new AtomicBoolean(false);
    /**
     * True while sendSyncJson is blocked waiting for a reply. clearPending is the only place that
     * resets it; waitForConfirmation treats a cleared flag as success and a flag still set after
     * the timeout as failure.
     */
    private final AtomicBoolean waitingForConfirmation = new AtomicBoolean(false);
    private final AtomicBoolean transferCancelled = new AtomicBoolean(false);
    /**
     * Guards finish so that a repeated stopPeerConnectionService only logs instead of unbinding
     * and stopping the service a second time.
     */
    private final AtomicBoolean finishCalled = new AtomicBoolean(false);
    // bit 0: transfer complete confirmed, bit 1: transfer complete received
    private final BitSet transferCompleteBits = new BitSet(2);
    /**
     * Static, so it is one monitor for every instance in the process. notifyAll in clearPending
     * wakes any thread paused in any manager, and each woken waiter then decides success from its
     * own waitingForConfirmation flag.
     */
    private static final Object PAUSE_LOCK = new Object();
    private Context context;
    private WifiDirectService wifiDirectService;
    private EventSink engineListener;
    private WifiTransferListenerAdapter dataListener;
    private WifiDirectListenerAdapter connectionListener;
    private Notification notification;
    /**
     * Zero until setNotification is called. startPeerConnectionService treats -1 as no id and then
     * skips the notification extras.
     */
    private int notificationId;
    /**
     * The peer this session talks to. getPeerReference turns it into the device address passed to
     * the per-peer service calls. While it is null, sendSyncJson and trySend return false, and
     * requestFile, sendFile and onFilesAnnounced pass a null reference.
     */
    private PeerDevice peerDevice;
    /**
     * Refreshed from JioReplicationEngine.getLocalDevice() whenever createServiceIntent runs.
     * onThisDeviceUpdated, onConnection and onGroupUpdate dereference it, so a start or resume
     * must have built it before the service reports anything.
     */
    private PeerDevice thisDevice;
    private Handler uiHandler;
    /**
     * Sent to the service as the EXTRA_MODE extra whenever an intent is built, pushed live as a
     * group role by setOperationMode, and overwritten with 2 by resetOperationMode.
     */
    private int operationMode;
    /**
     * Raised by onPeerListUpdate when it starts reconnecting to a known peer, and consumed by the
     * next state 2 in onConnectionUpdate.
     */
    private boolean reconnecting;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // A null binder is ignored, leaving any earlier service reference and its listeners as
        // they were.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service == null) {
                return;
            }
            LOG.info("JioWifiDirectManager", "onServiceConnected: existing mWifiDirectService? " + (JioWifiDirectManager.this.wifiDirectService == null ? "no" : JioWifiDirectManager.this.wifiDirectService));

            // Replaces any earlier reference; listeners registered on a previous service object
            // are not unregistered here.
            JioWifiDirectManager.this.wifiDirectService = ((WifiDirectService.WifiBinder) service).getService();
            // Registers whichever listeners startPeerConnectionService last created. A bind made through
            // resumePeerConnectionService alone reuses the earlier listeners, or null if startPeerConnectionService never ran.
            JioWifiDirectManager.this.wifiDirectService.registerListeners(JioWifiDirectManager.this.dataListener, JioWifiDirectManager.this.connectionListener);
            // Work starts only after registration, so callbacks raised once the pool begins
            // running already reach the adapters.
            JioWifiDirectManager.this.wifiDirectService.startWithThreadPool(ThreadManager.getInstance().getPool());
            LOG.info("JioWifiDirectManager", "onServiceConnected: new mWifiDirectService " + JioWifiDirectManager.this.wifiDirectService);
            LOG.info("JioWifiDirectManager", "onServiceConnected: DONE");
        }

        // Android calls this when the service's process stops or crashes, not after unbindService.
        // The listeners are dropped and the reference is cleared, so isServiceBound then reports
        // false.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            LOG.info("JioWifiDirectManager", "onServiceDisconnected: " + name + ", existing mUsbService " + JioWifiDirectManager.this.wifiDirectService);
            if (JioWifiDirectManager.this.wifiDirectService != null) {
                JioWifiDirectManager.this.wifiDirectService.unregisterListeners(JioWifiDirectManager.this.dataListener, JioWifiDirectManager.this.connectionListener);
                JioWifiDirectManager.this.wifiDirectService = null;
            }
            // Reported the same way as a lost connection: state 4 clears the current peer's id,
            // and the UI gets message 22 with that state.
            JioWifiDirectManager.this.onConnectionUpdate(4);
            LOG.info("JioWifiDirectManager", "onServiceDisconnected: DONE " + name);
        }
    };

    /**
     * Nothing is bound or started here; the service starts only through
     * startPeerConnectionService.
     */
    public JioWifiDirectManager(Context context, EventSink listener, int operationMode) {
        this.context = context;
        this.engineListener = listener;
        this.operationMode = operationMode;
        LOG.info("JioWifiDirectManager", "new JioWifiDirectManager instance " + this + " " + Thread.currentThread());
    }

    /**
     * An empty map counts as resolved. The loop stops at the first peer whose
     * resolveIconIndex(false) returns -1; for peers returning 0, 3 and -1, the result is false at
     * the third.
     */
    private boolean allPeersResolved() {
        for (PeerDevice peer : this.peerDevices.values()) {
            if (peer.resolveIconIndex(false) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * A true result means only that the bind was requested. wifiDirectService stays as it was
     * until onServiceConnected runs later, so isServiceBound can still be false right after this
     * returns true.
     */
    private boolean bindPeerService() {
        LOG.info("JioWifiDirectManager", "bindToPeerConnectionService: mUiHandler " + this.uiHandler);
        Intent bindIntent = createServiceIntent();
        // The flags value 64 does not include BIND_AUTO_CREATE (1), so this bind attaches only to
        // a service that is already running. startPeerConnectionService starts the service first and binds only if
        // that start was accepted.
        boolean bindRequested = this.context.bindService(bindIntent, this.serviceConnection, 64);

        LOG.info("JioWifiDirectManager", "bindToPeerConnectionService: bind requested? " + bindRequested + " or bound? mWifiDirectService=" + this.wifiDirectService);
        return bindRequested;
    }

    /**
     * The UI message is sent even when the service is unbound; only the service notification is
     * skipped then.
     */
    private void handleConfirmedConnection() {
        LOG.info("JioWifiDirectManager", "confirmedConnection:");
        updateUiForConfirmedConnection();
        if (this.wifiDirectService != null) {
            this.wifiDirectService.onTcpConnectionConfirmed();
        }
    }

    /**
     * Also refreshes thisDevice as a side effect, so both start and resume pick up the engine's
     * current local device, and its JSON description travels with the intent.
     */
    private Intent createServiceIntent() {
        Intent intent = new Intent(this.context, WifiDirectService.class);
        intent.putExtra("com.zenlerio.jio.wifidirect.EXTRA_LOGGING_ENABLED", JioSwitchApplication.isLoggingEnabled());
        intent.putExtra("com.zenlerio.jio.wifidirect.EXTRA_MODE", this.operationMode);
        this.thisDevice = JioReplicationEngine.getLocalDevice();
        intent.putExtra("com.zenlerio.jio.wifidirect.EXTRA_DEVICE_DESCRIPTION", this.thisDevice.toJsonObject().toString());
        return intent;
    }

    /**
     * Cleanup order: stop transfers unless a cancel already did, unbind, ask the service to stop
     * itself, and finally release any sendSyncJson waiter.
     */
    private void finish() {
        if (this.finishCalled.getAndSet(true)) {
            LOG.info("JioWifiDirectManager", "finish: called already");
            return;
        }

        LOG.info("JioWifiDirectManager", "finish: need to stop wifi direct service? " + (this.wifiDirectService == null ? false : true));
        if (this.wifiDirectService != null) {
            // After a cancel, onCancelTransfer has already sent cancelTransfer, so the stop and
            // unregister in stopTransferring are skipped.
            if (!this.transferCancelled.get()) {
                stopTransferring();
            }
            // Unbinding first drops this connection's hold on the service, so the stop request
            // that follows can end it.
            this.context.unbindService(this.serviceConnection);
            LOG.info("JioWifiDirectManager", "finish: wifi direct service unbind");
            // The reference is cleared only when stopService returns true. When it returns false,
            // the field keeps pointing at the unbound service and isServiceBound stays true.
            boolean stopRequested = this.wifiDirectService.stopService(new Intent(this.context, WifiDirectService.class));
            if (stopRequested) {
                this.wifiDirectService = null;
            }
            LOG.info("JioWifiDirectManager", "finish: wifi direct service stop requested? " + stopRequested);
        }
        // Runs whether or not the service was bound, so a thread blocked in sendSyncJson is
        // released.
        clearPending();
        LOG.info("JioWifiDirectManager", "finish: mPeerDevices " + this.peerDevices);
    }

    /**
     * Returns the current peer's device address, or null when no peer is chosen. Callers pass the
     * result straight to the service.
     */
    private String getPeerReference() {
        if (this.peerDevice == null) {
            return null;
        }
        return this.peerDevice.getDeviceAddress();
    }

    /**
     * Only a known peer that is still advertised is considered; the service then decides by the
     * peer's Wi-Fi Direct address. This is reached from onPeerListUpdate only after a change was
     * detected.
     */
    private boolean shouldReconnect() {
        LOG.debug("JioWifiDirectManager", "shouldReconnect: " + (this.peerDevice == null ? "no peer device" : this.peerDevice.isAdvertised() ? "peer is available" : "peer is not available"));
        boolean shouldReconnect = false;
        if (!(this.peerDevice == null || !this.peerDevice.isAdvertised())) {
            shouldReconnect = this.wifiDirectService.shouldResumeConnectionTo(this.peerDevice.getWifiDirectAddress());
        }
        return shouldReconnect;
    }

    /**
     * Peers go to the UI oldest first by creation time. Example: creation times 300, 100, 200 are
     * sent as 100, 200, 300; equal times keep their copied order because Collections.sort is
     * stable. Nothing is built when no handler is set.
     */
    private void notifyPeerList() {
        if (this.uiHandler != null) {
            ArrayList<PeerDevice> devices = getPeerDevices();
            Collections.sort(devices, new Comparator<PeerDevice>() {
                @Override
                public int compare(PeerDevice o1, PeerDevice o2) {
                    long time1 = o1.getCreationTime();
                    long time2 = o2.getCreationTime();
                    if (time1 > time2) {
                        return 1;
                    }
                    if (time1 < time2) {
                        return -1;
                    }
                    return 0;
                }
            });
            Bundle data = new Bundle();
            data.putParcelableArrayList("PEER LIST", devices);
            data.putBoolean("ALL NAMES RESOLVED", allPeersResolved());
            Message msg = this.uiHandler.obtainMessage(27);
            msg.setData(data);
            this.uiHandler.sendMessage(msg);
        }
    }

    /**
     * Sends message 23 with the current peer. The peer is null if onConnectionResult received a
     * peer without a device address and no earlier peer was set.
     */
    private void updateUiForConfirmedConnection() {
        LOG.error("JioWifiDirectManager", "updateUiForConfirmedConnection: " + this.uiHandler);
        if (this.uiHandler != null) {
            Bundle data = new Bundle();
            data.putParcelable("PEER DEVICE", this.peerDevice);
            Message msg = this.uiHandler.obtainMessage(23);
            msg.setData(data);
            this.uiHandler.sendMessage(msg);
        }
    }

    /**
     * The bundle is built even when thisDevice is null, in which case message 26 carries no
     * fields. Nothing is sent without a handler.
     */
    private void updateUiForThisDevice() {
        LOG.info("JioWifiDirectManager", "updateUiForThisDevice: this device .. " + (this.thisDevice == null ? "-" : this.thisDevice.getCombinedName()));
        Bundle data = new Bundle();
        if (this.thisDevice != null) {
            data.putString("wifiDirectName", this.thisDevice.getWifiDirectNameValue());
            data.putString("wifiDirectId", this.thisDevice.getWifiDirectAddress());
            data.putBoolean("wifiDirectGroupOwner", this.thisDevice.isGroupOwner());
        }
        if (this.uiHandler != null) {
            Message msg = this.uiHandler.obtainMessage(26);
            msg.setData(data);
            this.uiHandler.sendMessage(msg);
        }
    }

    /**
     * Blocks for at most one pause of 10000 ms. If clearPending already cleared the flag, the wait
     * is skipped and the result is true. Example: a reply after 2 seconds clears the flag and
     * wakes the lock, returning true; no reply within 10 seconds leaves the flag set, returning
     * false. Any notifyAll on the shared lock also ends the wait early.
     */
    private boolean waitForConfirmation() {
        long startTime;
        boolean canProceed;
        LOG.debug("JioWifiDirectManager", "waitForConfirmation:");
        // Used only to log how long an unconfirmed wait lasted, in nanoseconds.
        startTime = System.nanoTime();

        if (this.waitingForConfirmation.get()) {
            pause(10000);
        }
        canProceed = !this.waitingForConfirmation.get();
        if (!canProceed) {
            LOG.debug("JioWifiDirectManager", "waitForConfirmation: not confirmed .. stopped after " + (System.nanoTime() - startTime) + "nS .. should we keep waiting? " + this.waitingForConfirmation.get());
        }
        return canProceed;
    }

    @Override
    public void onCancelTransfer() {
        LOG.info("JioWifiDirectManager", "didReceiveCancelTransfer: mCancelled already? " + this.transferCancelled.get());

        // Only the first cancel acts, and transferCancelled is never reset, so a manager handles
        // at most one cancel. The engine hears of it even when no service or peer is present.
        if (!transferCancelled.getAndSet(true)) {
            // The service is told only when both a bound service and a current peer exist, and it
            // is addressed by the peer's device address.
            if (wifiDirectService != null) {
                if (peerDevice != null) {
                    wifiDirectService.transferCancelled(getPeerReference());
                }
            }
            LOG.debug("JioWifiDirectManager", "didReceiveCancelTransfer: pass to engine");
            this.engineListener.didReceiveTransferCancel();
        }
        LOG.error("JioWifiDirectManager", "didReceiveCancelTransfer: DONE");
    }

    /**
     * Listeners come off before the stop, so the adapters get no more callbacks from this service.
     * Any exception from stopTransfer is swallowed, which lets finish go on to unbind and stop the
     * service. Does nothing when unbound.
     */
    @Override
    public void stopTransferring() {
        if (this.wifiDirectService != null) {
            this.wifiDirectService.unregisterListeners(this.dataListener, this.connectionListener);
            LOG.info("JioWifiDirectManager", "stopTransferring: mPeerDevice " + this.peerDevice);
            LOG.info("JioWifiDirectManager", "stopTransferring: mPeerDevice reference " + getPeerReference());
            try {
                this.wifiDirectService.stopTransfer(getPeerReference());
            } catch (Exception e) {
            }
        }
    }

    /**
     * False when no peer is chosen; otherwise whatever the peer reports about resuming chunked
     * files.
     */
    @Override
    public boolean isFileResumeSupported() {
        return this.peerDevice != null && this.peerDevice.isChunkResumeSupported();
    }

    /**
     * Resets an existing service, then binds again through the same connection without starting
     * the service. The result says only whether the bind was requested, and createServiceIntent
     * refreshes thisDevice on the way.
     */
    @Override
    public boolean resumePeerConnectionService() {
        LOG.info("JioWifiDirectManager", "resumePeerConnectionService: mUiHandler " + this.uiHandler);
        if (this.wifiDirectService != null) {
            LOG.info("JioWifiDirectManager", "resumePeerConnectionService: reset wifi direct service");
            this.wifiDirectService.reset();
            LOG.info("JioWifiDirectManager", "resumePeerConnectionService: should we unbind?");
        }
        boolean resumeRequested = bindPeerService();
        LOG.info("JioWifiDirectManager", "resumePeerConnectionService: resuming? " + resumeRequested);
        return resumeRequested;
    }

    /**
     * Acts only when a wait is pending. The flag is cleared before notifyAll, so the woken
     * sendSyncJson sees it false and reports success; finish and onTransferConfirmed both call
     * this.
     */
    @Override
    public void clearPending() {
        if (this.waitingForConfirmation.getAndSet(false)) {
            synchronized (PAUSE_LOCK) {
                PAUSE_LOCK.notifyAll();
            }
        }
    }

    /**
     * A snapshot copied under the map's monitor. Its order follows the HashMap, and callers may
     * sort or change it freely, as notifyPeerList does.
     */
    @Override
    public ArrayList<PeerDevice> getPeerDevices() {
        ArrayList<PeerDevice> arrayList;
        synchronized (this.peerDevices) {
            arrayList = new ArrayList<>(this.peerDevices.values());
        }
        return arrayList;
    }

    /**
     * Delegates to finish, so stops after the first one only log.
     */
    @Override
    public void stopPeerConnectionService() {
        LOG.info("JioWifiDirectManager", "stopPeerConnectionService: mWifiDirectService " + this.wifiDirectService);
        finish();
    }

    /**
     * Creates fresh adapters on every call, replacing any earlier ones; these are what
     * onServiceConnected registers. A null ComponentName from startService means the start was
     * refused, and then no bind is attempted and false is returned.
     */
    @Override
    public boolean startPeerConnectionService() {
        this.dataListener = new WifiTransferListenerAdapter(this);
        this.connectionListener = new WifiDirectListenerAdapter(this);
        Intent wifiDirectService = createServiceIntent();
        // Notification extras are added only above SDK 26, and only when setNotification supplied
        // a non-null notification with an id other than -1.
        if (Build.VERSION.SDK_INT > 26 && this.notificationId != -1 && this.notification != null) {
            wifiDirectService.putExtra("com.zenlerio.jio.wifidirect.EXTRA_NOTIFICATION_ID", this.notificationId);
            wifiDirectService.putExtra("com.zenlerio.jio.wifidirect.EXTRA_NOTIFICATION", this.notification);
        }
        ComponentName serviceName = this.context.startService(wifiDirectService);
        LOG.info("JioWifiDirectManager", "startPeerConnectionService: serviceName=" + serviceName);
        LOG.info("JioWifiDirectManager", "startPeerConnectionService: mDataListener=" + this.dataListener);
        LOG.info("JioWifiDirectManager", "startPeerConnectionService: mConnectionListener=" + this.connectionListener);
        boolean requested = serviceName != null;
        if (requested) {
            requested = bindPeerService();
        }
        return requested;
    }

    /**
     * Acts only while bound: the mode becomes 2 and the service is asked for a public access
     * point. While unbound, both the mode and the service are left alone.
     */
    public void resetOperationMode() {
        if (this.wifiDirectService != null) {
            this.operationMode = 2;
            this.wifiDirectService.createPublicAccessPoint();
        }
    }

    public int getOperationMode() {
        return this.operationMode;
    }

    /**
     * True from onServiceConnected until onServiceDisconnected, or until finish gets a true result
     * from stopService.
     */
    public boolean isServiceBound() {
        return this.wifiDirectService != null;
    }

    /**
     * The new handler gets this device's Wi-Fi Direct details at once through message 26, without
     * waiting for the next onThisDeviceUpdated.
     */
    @Override
    public void setUiHandler(Handler handler) {
        LOG.debug("JioWifiDirectManager", "setUiHandler: current handler " + this.uiHandler);
        LOG.debug("JioWifiDirectManager", "setUiHandler: new handler " + handler);
        this.uiHandler = handler;
        updateUiForThisDevice();
    }

    /**
     * The mode is stored even when unbound, so the next createServiceIntent carries it; when
     * bound, the service is also told at once.
     */
    public void setOperationMode(int operationMode) {
        this.operationMode = operationMode;
        if (this.wifiDirectService != null) {
            this.wifiDirectService.setGroupRole(operationMode);
        }
    }

    /**
     * Only startPeerConnectionService reads these, so a notification set after the service started
     * does not reach it.
     */
    @Override
    public void setNotification(int id, Notification notification) {
        this.notificationId = id;
        this.notification = notification;
    }

    /**
     * Clears only when the given handler is the current one, so a caller already replaced by
     * setUiHandler cannot remove its successor.
     */
    @Override
    public void unsetUiHandler(Handler handler) {
        LOG.debug("JioWifiDirectManager", "unsetUiHandler: handler " + handler);
        LOG.debug("JioWifiDirectManager", "unsetUiHandler: mUiHandler " + this.uiHandler);
        if (this.uiHandler == handler) {
            this.uiHandler = null;
        }
    }

    /**
     * Does nothing here apart from the log.
     */
    @Override
    public void signalReadyToTransfer() {
        LOG.error("JioWifiDirectManager", "signalReadyToTransfer: only used in USB .. check if it's possible to remove it");
    }

    /**
     * data.type is read only for the log, yet getString throws when the key is missing. Such an
     * object is never forwarded to the engine; the exception is only printed.
     */
    @Override
    public void onObjectReceived(JSONObject deviceData) {
        try {
            LOG.debug("JioWifiDirectManager", "receivedJSONMessage: type " + deviceData.getString("data.type"));
            this.engineListener.didReceiveObject(deviceData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false at once when unbound or without a peer, and false when sendJson refuses the
     * object. After a successful send, the calling thread blocks in waitForConfirmation for up to
     * 10 seconds, so calling this on the thread that delivers UI messages stalls that thread.
     */
    @Override
    public boolean sendSyncJson(JSONObject object) {
        if (this.wifiDirectService == null || this.peerDevice == null) {
            return false;
        }
        boolean allowProceed = this.wifiDirectService.sendJson(getPeerReference(), object);
        if (allowProceed) {
            LOG.debug("JioWifiDirectManager", "sendSyncJSON: wait for confirmation");
            this.waitingForConfirmation.set(true);
            allowProceed = waitForConfirmation();
            LOG.debug("JioWifiDirectManager", "sendSyncJSON: confirmed? " + allowProceed);
        }
        return allowProceed;
    }

    /**
     * The bits are never cleared. Once both are set, every later call also reaches cardinality 2,
     * stopping the transfer and telling the engine again. The two bits can be set in either
     * order; whichever arrives second triggers the stop.
     */
    private void updateTransferCompleteBitset(int index) {
        LOG.debug("JioWifiDirectManager", "updateTransferCompleteBitset: " + index);
        this.transferCompleteBits.set(index);
        if (this.transferCompleteBits.cardinality() == 2) {
            // Without a peer nothing is stopped, yet the engine is still told the transfer is
            // confirmed.
            if (this.peerDevice != null) {
                LOG.debug("JioWifiDirectManager", "updateTransferCompleteBitset: stop transferring for " + this.peerDevice.getDeviceAddress());
                this.wifiDirectService.stopTransfer(this.peerDevice.getDeviceAddress());
            }
            LOG.debug("JioWifiDirectManager", "updateTransferCompleteBitset: have we stopped transferring too early?");
            this.engineListener.didReceiveTransferCompleteConfirmed();
        }
    }

    /**
     * Chooses the transport from the peer's platform: an Android peer with a MAC gets a Wi-Fi
     * Direct connection, and an iOS peer with an IP gets a TCP connection. A peer with neither
     * address, an unbound service, or any other combination, such as an Android peer known only by
     * IP, is logged and ignored.
     */
    @Override
    public void connectWithDevice(PeerDevice device) {
        LOG.info("JioWifiDirectManager", "connectWithDevice: " + device);
        if (device == null) {
            LOG.error("JioWifiDirectManager", "connectWithDevice: need a peer device!");
            return;
        }
        String macAddress = device.getWifiDirectAddress();
        String ipAddress = device.getIpAddress();
        if (macAddress == null && ipAddress == null) {
            LOG.error("JioWifiDirectManager", "connectWithDevice: need non-NULL MAC or IP address to connect");
        } else if (this.wifiDirectService == null) {
            LOG.error("JioWifiDirectManager", "connectWithDevice: bind to wifi direct service is gone");
        } else if (device.isAndroid() && macAddress != null) {
            LOG.info("JioWifiDirectManager", "connectWithDevice: we have an MAC we can make a WiFi-Direct connection to an Android device");
            // This path leaves peerDevice unchanged; for a Wi-Fi Direct connection, later
            // callbacks such as onGroupUpdate or onConnectionResult fill it in.
            this.wifiDirectService.connectToPeer(device.getWifiDirectNameValue(), macAddress);
        } else if (device.isIos() && ipAddress != null) {
            LOG.info("JioWifiDirectManager", "connectWithDevice: we have an IP we can directly make a TCP connection to an iOS device");
            try {
                // The peer is assigned before the address lookup, so it stays assigned even when
                // the lookup throws.
                this.peerDevice = device;
                InetAddress serviceAddress = InetAddress.getByName(ipAddress);
                // Here the secure connection is keyed by the two device addresses, whereas
                // onGroupUpdate passes the Wi-Fi Direct addresses.
                this.wifiDirectService.createSecurePeerTcpConnection(thisDevice.getDeviceAddress(), device.getDeviceAddress(), serviceAddress, device.getPort(), device.isReconnectionSupported());
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        } else {
            LOG.error("JioWifiDirectManager", "connectWithDevice: can't connect");
        }
    }

    @Override
    public void onFileConfirmed(String filePath, long totalBytes) {
        LOG.debug("JioWifiDirectManager", "didReceiveFileReceived: " + filePath + " (" + totalBytes + " bytes)");
        this.engineListener.didReceiveFileConfirmation(filePath, totalBytes);
    }

    /**
     * The engine hears of the completion first. Setting bit 1 afterwards stops the transfer only
     * if onTransferConfirmed already set bit 0. Example: a confirmation first gives cardinality 1,
     * then 2 here, which triggers the stop.
     */
    @Override
    public void onTransferEnded() {
        LOG.info("JioWifiDirectManager", "didReceiveTransferComplete:");
        this.engineListener.didReceiveTransferComplete();
        updateTransferCompleteBitset(1);
    }

    /**
     * Passed straight to the engine; the UI handler appears only in the log.
     */
    void onFileComplete(String filename, long size) {
        LOG.debug("JioWifiDirectManager", "onFileComplete: ... " + filename + ", " + size + ", mUiHandler " + this.uiHandler);
        this.engineListener.onFileComplete(filename, size);
    }

    void onFileStart(String filename, long chunkSize, long totalSize) {
        LOG.debug("JioWifiDirectManager", "onFileStart: " + filename + ", " + chunkSize + ", " + totalSize + ", mUiHandler " + this.uiHandler);
        this.engineListener.onFileStart(filename, chunkSize, totalSize);
    }

    /**
     * Only logged; a change in Wi-Fi Direct availability changes no state here.
     */
    void onP2pStateChanged(boolean enabled) {
        LOG.debug("JioWifiDirectManager", "onP2pEnabled: enabled? " + enabled);
    }

    /**
     * Accepts only iOS descriptions: other platforms return before the UI is told anything. A
     * description that fails to parse leaves the map unchanged but still resends the peer list. An
     * existing entry under the same device address keeps its creation time, so the peer keeps its
     * place in the sorted list.
     */
    void onPeerDeviceDescription(String deviceDescription) {
        PeerDevice temp = null;
        try {
            temp = new PeerDevice(new JSONObject(deviceDescription));
            if (!temp.isIos()) {
                LOG.error("JioWifiDirectManager", "onPeerDeviceUpdated: this is not an iOS device .. we don't support it via this flow");
                return;
            }
        } catch (Exception e) {
            LOG.error("JioWifiDirectManager", "onPeerDeviceUpdated: PROBLEM WITH DEVICE " + e.toString());
            LOG.error("JioWifiDirectManager", "onPeerDeviceUpdated: deviceDescription " + deviceDescription);
        }
        if (temp != null) {
            PeerDevice stored;
            synchronized (this.peerDevices) {
                stored = this.peerDevices.get(temp.getDeviceAddress());
                if (stored != null) {
                    temp.setCreationTime(stored.getCreationTime());
                }
                LOG.info("JioWifiDirectManager", "onPeerDeviceAvailable: ADD NEW PEER " + temp + " with reference " + temp.getDeviceAddress());
                this.peerDevices.put(temp.getDeviceAddress(), temp);
            }
        }
        notifyPeerList();
    }

    /**
     * The first call after confirmation was cleared takes over the peer, if it has a device
     * address, and confirms once. Later calls only handle the reply request.
     */
    @Override
    public void onConnectionResult(PeerDevice peerDevice, boolean confirmationRequired) {
        LOG.info("JioWifiDirectManager", "didReceiveConnectionRequest: current mPeerDevice is " + this.peerDevice);
        LOG.info("JioWifiDirectManager", "didReceiveConnectionRequest: new peer details " + peerDevice);
        LOG.info("JioWifiDirectManager", "didReceiveConnectionRequest: confirmationRequired " + confirmationRequired);
        LOG.info("JioWifiDirectManager", "didReceiveConnectionRequest: connection confirmed already? " + this.connectionConfirmed.get());
        if (!this.connectionConfirmed.getAndSet(true)) {
            LOG.info("JioWifiDirectManager", "didReceiveConnectionRequest: handle confirmed connection");
            LOG.info("JioWifiDirectManager", "didReceiveConnectionRequest: confirmed peer " + peerDevice.getDeviceAddress());
            if (peerDevice.getDeviceAddress() != null) {
                this.peerDevice = peerDevice;
            }
            handleConfirmedConnection();
        }
        // Checked on every call, including repeats after the connection was already confirmed, so
        // the engine sends a confirmation each time a reply is required.
        if (confirmationRequired) {
            LOG.info("JioWifiDirectManager", "didReceiveConnectionRequest: get ready to reply");
            if (this.engineListener != null) {
                this.engineListener.sendConnectionConfirmation();
            }
        }
        LOG.info("JioWifiDirectManager", "didReceiveConnectionRequest: DONE");
    }

    /**
     * States 4 to 8 clear the current peer's id. State 2 asks the engine for a connection or a
     * reconnection, and 3 and any other value are only logged. Every state is then posted to the
     * UI as message 22.
     */
    void onConnectionUpdate(int state) {
        LOG.debug("JioWifiDirectManager", "onConnectionUpdate: operation mode? " + this.operationMode);
        LOG.debug("JioWifiDirectManager", "onConnectionUpdate: confirmed connection " + this.connectionConfirmed.get());
        LOG.debug("JioWifiDirectManager", "onConnectionUpdate: mReconnecting " + this.reconnecting);
        if (state == 3) {
            LOG.debug("JioWifiDirectManager", "onConnectionUpdate: DEVICES ARE CONNECTED");
        } else if (state == 2) {
            // The reconnecting flag is set only in onPeerListUpdate. The next key exchange sends
            // a reconnection request instead of a connection request, and the flag is cleared so later
            // exchanges connect normally.
            if (this.reconnecting) {
                LOG.debug("JioWifiDirectManager", "onConnectionUpdate: KEYS HAVE BEEN EXCHANGED AND CLIENT SHOULD REQUEST RECONNECTION");
                this.engineListener.sendReconnectionRequest();
                this.reconnecting = false;
            } else {
                LOG.debug("JioWifiDirectManager", "onConnectionUpdate: KEYS HAVE BEEN EXCHANGED - SO CLIENT CAN REQUEST CONNECTION");
                this.engineListener.sendConnectionRequest();
            }
        } else if (state == 5 || state == 6 || state == 7 || state == 8) {
            LOG.debug("JioWifiDirectManager", "onConnectionUpdate: CONNECTION FAILED");
            if (this.peerDevice != null) {
                this.peerDevice.setPeerId(null);
            }
        } else if (state == 4) {
            LOG.debug("JioWifiDirectManager", "onConnectionUpdate: NOT CONNECTED");
            if (this.peerDevice != null) {
                this.peerDevice.setPeerId(null);
            }
        } else {
            LOG.debug("JioWifiDirectManager", "onConnectionUpdate: connecting");
        }
        LOG.debug("JioWifiDirectManager", "onConnectionUpdate: mUiHandler " + this.uiHandler);
        if (this.uiHandler != null) {
            Bundle data = new Bundle();
            data.putInt("CONNECTION STATUS", state);
            Message msg = this.uiHandler.obtainMessage(22);
            msg.setData(data);
            this.uiHandler.sendMessage(msg);
        }
    }

    /**
     * Forwarded unchanged as the engine's prepare-to-receive message.
     */
    @Override
    public void onManifest(String overviewMessage) {
        this.engineListener.didReceivePrepareToReceive(overviewMessage);
    }

    /**
     * Unlike sendSyncJson, this never waits: true means the service accepted the object, which the
     * log reads as queued.
     */
    @Override
    public boolean trySend(JSONObject jsonObject) {
        boolean result = false;
        if (this.wifiDirectService == null || this.peerDevice == null) {
            LOG.error("JioWifiDirectManager", "sendJSON: CAN'T SEND .. mWifiDirectService " + this.wifiDirectService + ", mPeerDevice " + this.peerDevice);
        } else {
            result = this.wifiDirectService.sendJson(getPeerReference(), jsonObject);
            LOG.debug("JioWifiDirectManager", "sendJSON: sent? " + (result ? "queued at least" : "NO"));
        }
        return result;
    }

    /**
     * The service is told to start receiving for the current peer before the engine sees the
     * announcement. The engine is told even when the service is unbound.
     */
    @Override
    public void onFilesAnnounced(JSONArray fileAnnouncements) {
        LOG.info("JioWifiDirectManager", "didReceiveAnnounceFiles: " + fileAnnouncements.length() + " files announced");
        if (this.wifiDirectService != null) {
            this.wifiDirectService.startReceivingFiles(getPeerReference());
        } else {
            LOG.error("JioWifiDirectManager", "didReceiveAnnounceFiles: bind to wifi direct service is gone");
        }
        this.engineListener.didReceiveAnnounceFiles(fileAnnouncements);
    }

    /**
     * When bound, the request object goes to the service as its JSON text, together with the
     * current peer's device address. When unbound, it is only logged.
     */
    @Override
    public void requestFile(String id, String downloadFilePath, long expectedSize, JSONObject request) {
        LOG.debug("JioWifiDirectManager", "requestFile: " + id + ", " + downloadFilePath + " " + expectedSize + " " + request);
        if (this.wifiDirectService != null) {
            this.wifiDirectService.requestFile(getPeerReference(), id, downloadFilePath, expectedSize, request.toString());
        } else {
            LOG.error("JioWifiDirectManager", "requestFile: bind to wifi direct service is gone");
        }
    }

    /**
     * The offset is passed unchanged to the service together with the current peer's device
     * address.
     */
    @Override
    public void sendFile(String filePath, long fileOffset) {
        LOG.debug("JioWifiDirectManager", "sendFile: " + filePath + " starting at " + fileOffset);
        if (this.wifiDirectService != null) {
            this.wifiDirectService.sendFile(getPeerReference(), filePath, fileOffset);
        } else {
            LOG.error("JioWifiDirectManager", "sendFile: bind to wifi direct service is gone");
        }
    }

    /**
     * Message 25 carries the code and the text; no message is built without a handler.
     */
    private void notifyError(int errorCode, String errorMessage) {
        if (this.uiHandler != null) {
            Bundle b = new Bundle();
            b.putInt("ERROR CODE", errorCode);
            b.putString("ERROR MESSAGE", errorMessage);
            Message msg = this.uiHandler.obtainMessage(25);
            msg.setData(b);
            this.uiHandler.sendMessage(msg);
        }
    }

    /**
     * Releases a pending sendSyncJson first, then sets bit 0. The transfer stops only once
     * onTransferEnded has also set bit 1.
     */
    @Override
    public void onTransferConfirmed() {
        LOG.info("JioWifiDirectManager", "didReceiveTransferCompleteConfirmed:");
        clearPending();
        updateTransferCompleteBitset(0);
    }

    @Override
    public void showScreen(int screen) {
        LOG.error("JioWifiDirectManager", "didReceiveShowScreen: TO BE VERIFIED");
        this.engineListener.didReceiveShowScreen(screen);
    }

    void onFileProgress(String filePath, long fileOffset, long totalBytes) {
        this.engineListener.onFileProgress(filePath, fileOffset, totalBytes);
    }

    /**
     * Errors are always logged; the UI sees them only when a handler is set.
     */
    void onError(int errorCode, String errorMessage) {
        LOG.error("JioWifiDirectManager", "onError: " + errorCode + ", " + errorMessage);
        if (this.uiHandler != null) {
            notifyError(errorCode, errorMessage);
        }
    }

    /**
     * Message 24 carries only the discovery flag.
     */
    void notifyDiscoveryState(boolean discovery) {
        LOG.debug("JioWifiDirectManager", "onP2pEnabled: mUiHandler " + this.uiHandler);
        if (this.uiHandler != null) {
            Bundle data = new Bundle();
            data.putBoolean("DISCOVERY STATE", discovery);
            Message msg = this.uiHandler.obtainMessage(24);
            msg.setData(data);
            this.uiHandler.sendMessage(msg);
        }
    }

    /**
     * A null device is recorded as no name, no address, not group owner and status -1. When the
     * updated device is not connectable, connectionConfirmed is cleared so the next
     * onConnectionResult runs the confirmation again. thisDevice is dereferenced without a check,
     * so it must already exist.
     */
    void onThisDeviceUpdated(WifiP2pDevice p2pDevice) {
        int connectionStatus;
        String deviceName = p2pDevice == null ? null : p2pDevice.deviceName;
        String macAddress = p2pDevice == null ? null : p2pDevice.deviceAddress;
        boolean isGroupOwner = p2pDevice != null && p2pDevice.isGroupOwner();
        if (p2pDevice == null) {
            connectionStatus = -1;
        } else {
            connectionStatus = p2pDevice.status;
        }
        LOG.debug("JioWifiDirectManager", "onThisDeviceUpdated: " + deviceName + ", wifi direct id  <" + macAddress + ">, status: " + connectionStatus + ", grp ownr? " + isGroupOwner);
        this.thisDevice.setWifiDirectName(deviceName);
        this.thisDevice.setWifiDirectId(macAddress);
        this.thisDevice.setWifiDirectGroupOwner(isGroupOwner);
        this.thisDevice.setWifiDirectStatus(connectionStatus);
        LOG.error("JioWifiDirectManager", "onThisDeviceUpdated: " + deviceName + " is " + (this.thisDevice.isConnectable() ? "CONNECTED" : "NOT CONNECTED"));
        if (!this.thisDevice.isConnectable()) {
            this.connectionConfirmed.set(false);
        }
        if (this.uiHandler != null) {
            updateUiForThisDevice();
        }
    }

    /**
     * Builds a peer from the service record's device JSON and port, then lays over it the p2p
     * device's non-empty address and name, owner flag and status. If a step after construction
     * throws, the partly filled peer is still stored. If construction itself throws, nothing is
     * stored, but the list is still sent.
     */
    void onPeerDeviceUpdated(String instanceName, Map<String, String> serviceRecord, WifiP2pDevice p2pDevice) {
        PeerDevice temp = null;
        LOG.debug("JioWifiDirectManager", "onPeerDeviceUpdated: serviceId " + instanceName + ", serviceRecord " + serviceRecord + ", " + p2pDevice);
        try {

            temp = new PeerDevice(new JSONObject(serviceRecord.get("device")));
            temp.setPort(Integer.parseInt(serviceRecord.get("port")));
            LOG.debug("JioWifiDirectManager", "onPeerDeviceUpdated: p2pDevice.deviceAddress " + p2pDevice.deviceAddress);
            if (!(p2pDevice.deviceAddress == null || p2pDevice.deviceAddress.length() <= 0)) {
                temp.setWifiDirectId(p2pDevice.deviceAddress);
            }
            LOG.debug("JioWifiDirectManager", "onPeerDeviceUpdated: p2pDevice.deviceName " + p2pDevice.deviceName);
            if (!(p2pDevice.deviceName == null || p2pDevice.deviceName.length() <= 0)) {
                temp.setWifiDirectName(p2pDevice.deviceName);
            }
            LOG.debug("JioWifiDirectManager", "onPeerDeviceUpdated: p2pDevice.isGroupOwner() " + p2pDevice.isGroupOwner());
            temp.setWifiDirectGroupOwner(p2pDevice.isGroupOwner());
            LOG.debug("JioWifiDirectManager", "onPeerDeviceUpdated: p2pDevice.status " + p2pDevice.status);
            temp.setWifiDirectStatus(p2pDevice.status);
        } catch (Exception e) {
            LOG.error("JioWifiDirectManager", "onPeerDeviceUpdated: PROBLEM WITH DEVICE " + e.toString());
            LOG.error("JioWifiDirectManager", "onPeerDeviceUpdated: serviceId " + instanceName + ", serviceRecord " + serviceRecord + ", " + p2pDevice);
        }
        if (temp != null) {
            synchronized (this.peerDevices) {
                PeerDevice stored = this.peerDevices.get(temp.getDeviceAddress());
                if (stored != null) {
                    // The earlier entry's creation time is kept so the peer does not move in the
                    // sorted list, and its non-empty name wins over the new one. This lookup is by
                    // device address, while the store below is by p2p MAC.
                    temp.setCreationTime(stored.getCreationTime());
                    LOG.debug("JioWifiDirectManager", "onPeerDeviceUpdated: preserve timestamp and name .. existing " + stored.getWifiDirectNameValue() + ", update " + temp.getWifiDirectNameValue());
                    if (stored.getWifiDirectNameValue() != null && stored.getWifiDirectNameValue().length() > 0) {
                        temp.setWifiDirectName(stored.getWifiDirectNameValue());
                    }
                }
                LOG.info("JioWifiDirectManager", "onPeerDeviceUpdated: ADD NEW PEER " + temp);
                this.peerDevices.put(p2pDevice.deviceAddress, temp);
            }
        }
        notifyPeerList();
    }

    /**
     * Reconciles the map with the platform's peer list under the map's monitor: first drop entries
     * whose key is missing from the new list, then add new or unnamed ones. Afterwards, if
     * anything changed and the current peer is advertised and resumable, it sets reconnecting and
     * reconnects to that peer.
     */
    void onPeerListUpdate(ArrayList<WifiP2pDevice> updatedPeerList) {
        LOG.debug("JioWifiDirectManager", "onPeerListUpdate: p2p device list now " + (updatedPeerList == null ? "-" : "has " + updatedPeerList.size() + " peers"));
        String peerReference;
        boolean changesDetected = false;
        synchronized (this.peerDevices) {
            // A null or empty list clears every entry and marks the current peer not advertised
            // (0), which makes shouldReconnect false until the peer reappears.
            if (updatedPeerList == null || updatedPeerList.isEmpty()) {
                this.peerDevices.clear();
                if (this.peerDevice != null) {
                    LOG.error("JioWifiDirectManager", "onPeerListUpdate: the old peer device " + this.peerDevice.getWifiDirectNameValue() + " has fallen off the available peer list");
                    this.peerDevice.setAdvertised(0);
                }
                changesDetected = true;
            } else {
                // Each stored key is checked against every device in the new list. Removal goes
                // through the iterator so the map is not changed under it.
                Iterator<String> it = this.peerDevices.keySet().iterator();
                while (it.hasNext()) {
                    String reference = it.next();
                    boolean found = false;
                    Iterator<WifiP2pDevice> deviceIterator = updatedPeerList.iterator();
                    while (deviceIterator.hasNext()) {
                        if (deviceIterator.next().deviceAddress.equals(reference)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        String previousReference = this.peerDevice == null ? null : this.peerDevice.getWifiDirectAddress();
                        if (previousReference != null && previousReference.equals(reference)) {
                            LOG.error("JioWifiDirectManager", "onPeerListUpdate: the old peer device " + this.peerDevice.getWifiDirectNameValue() + " has fallen off the available peer list");
                            this.peerDevice.setAdvertised(0);
                        }
                        it.remove();
                        changesDetected = true;
                    }
                }
                LOG.debug("JioWifiDirectManager", "onPeerListUpdate: updatedPeerList " + updatedPeerList);
                Iterator<WifiP2pDevice> peerIterator = updatedPeerList.iterator();
                while (peerIterator.hasNext()) {
                    WifiP2pDevice p2pDevice = peerIterator.next();
                    LOG.debug("JioWifiDirectManager", "onPeerListUpdate: peer \"" + p2pDevice.deviceName + "\" @ " + p2pDevice.deviceAddress + " " + this.wifiDirectService.statusToString(p2pDevice.status) + (p2pDevice.isGroupOwner() ? " *group owner*" : ""));
                    PeerDevice existing = this.peerDevices.get(p2pDevice.deviceAddress);
                    // Adds a peer only when it is absent, or stored without a name, and the
                    // platform now reports a non-empty name; entries that already have a name are
                    // not refreshed. Example: MAC x, absent and named "A", is added and counts as
                    // a change; MAC y, present with a name, is left as it is. A returning current
                    // peer is marked advertised (1).
                    if ((existing == null || existing.getWifiDirectNameValue() == null) && p2pDevice.deviceName != null && p2pDevice.deviceName.length() > 0) {
                        this.peerDevices.put(p2pDevice.deviceAddress, new PeerDevice(p2pDevice));
                        if (this.peerDevice == null) {
                            peerReference = null;
                        } else {
                            peerReference = this.peerDevice.getWifiDirectAddress();
                        }
                        if (peerReference != null && peerReference.equals(p2pDevice.deviceAddress)) {
                            LOG.error("JioWifiDirectManager", "onPeerListUpdate: the old peer device " + this.peerDevice.getWifiDirectNameValue() + " has appeared again on the available peer list");
                            this.peerDevice.setAdvertised(1);
                        }
                        changesDetected = true;
                    }
                }
            }
            LOG.debug("JioWifiDirectManager", "onPeerListUpdate: changed? " + changesDetected + " now mPeerDevices " + this.peerDevices);
        }
        // Message 29 goes to the UI before the service is asked to connect to the peer's Wi-Fi
        // Direct name and address.
        if (changesDetected && shouldReconnect()) {
            this.reconnecting = true;
            if (this.uiHandler != null) {
                this.uiHandler.sendEmptyMessage(29);
            }
            LOG.error("JioWifiDirectManager", "onPeerListUpdate: reconnect the peer " + this.peerDevice.getWifiDirectNameValue() + " / " + this.peerDevice.getWifiDirectAddress());
            this.wifiDirectService.connectToPeer(this.peerDevice.getWifiDirectNameValue(), this.peerDevice.getWifiDirectAddress());
        }
        if (changesDetected) {
            notifyPeerList();
        }
    }

    /**
     * With no group, the UI gets state 4 through message 22. As group owner, nothing is connected
     * here, and the UI gets the network name, passphrase and owner IP through message 28. As
     * client, the peer is taken from the map by the owner's MAC and a secure TCP connection is
     * opened to the group owner address; a missing peer or info resets the service and is reported
     * as state 4.
     */
    void onGroupUpdate(WifiP2pInfo wifiP2pInfo, WifiP2pGroup wifiP2pGroup) {
        String ownerIpAddress = null;
        boolean connected = wifiP2pGroup != null;
        if (wifiP2pGroup != null) {
            LOG.debug("JioWifiDirectManager", "onGroupUpdate: wifiP2pGroup " + wifiP2pGroup);
            LOG.debug("JioWifiDirectManager", "onGroupUpdate: wifiP2pInfo " + wifiP2pInfo);
            if (wifiP2pGroup.isGroupOwner()) {
                LOG.info("JioWifiDirectManager", "onGroupUpdate: we are the group owner - must wait for peer to connect to determine the IP");
            } else {
                synchronized (this.peerDevices) {
                    LOG.debug("JioWifiDirectManager", "onGroupUpdate: mPeerDevices " + this.peerDevices);
                    // Overwrites the current peer, with null when the owner is not in the map.
                    this.peerDevice = this.peerDevices.get(wifiP2pGroup.getOwner().deviceAddress);
                }
                if (this.peerDevice == null || wifiP2pInfo == null) {
                    LOG.error("JioWifiDirectManager", "onGroupUpdate: WE DON'T HAVE A PEER DEVICE OR VALID CONNECTION");
                    this.wifiDirectService.reset();
                    connected = false;
                } else {
                    InetAddress serviceAddress = wifiP2pInfo.groupOwnerAddress;
                    // The owner address is stored on the peer as text, while the InetAddress
                    // itself is what the TCP connection uses.
                    this.peerDevice.setIpAddress(serviceAddress.getHostAddress());
                    LOG.info("JioWifiDirectManager", "onGroupUpdate: now connect to " + this.peerDevice.getDisplayTitle() + " at " + this.peerDevice.getIpAddress() + ":" + this.peerDevice.getPort());
                    if (this.wifiDirectService != null) {
                        this.wifiDirectService.createSecurePeerTcpConnection(this.thisDevice.getWifiDirectAddress(), this.peerDevice.getWifiDirectAddress(), serviceAddress, this.peerDevice.getPort(), this.peerDevice.isReconnectionSupported());
                    } else {
                        LOG.error("JioWifiDirectManager", "onGroupUpdate: bind to wifi direct service is gone");
                    }
                }
            }
        } else {
            LOG.error("JioWifiDirectManager", "onGroupUpdate: no group - connection has been lost / not yet created .. had confirmed connection? " + this.connectionConfirmed.get());
        }
        if (this.uiHandler != null) {
            Bundle data = new Bundle();
            Message msg;
            if (!connected) {
                data.putInt("CONNECTION STATUS", 4);
                msg = this.uiHandler.obtainMessage(22);
            } else {
                data.putString("SSID", wifiP2pGroup.getNetworkName());
                if (wifiP2pGroup.isGroupOwner()) {
                    data.putString("PASSWORD", wifiP2pGroup.getPassphrase());
                    LOG.info("JioWifiDirectManager", "onGroupUpdate: owner .. " + wifiP2pGroup.getOwner());
                    // The address comes from the connection info when present, and otherwise from
                    // the group's interface through NetworkUtils.
                    if (wifiP2pInfo != null) {
                        LOG.info("JioWifiDirectManager", "onGroupUpdate: owner ip address " + wifiP2pInfo.groupOwnerAddress);
                        ownerIpAddress = wifiP2pInfo.groupOwnerAddress.getHostAddress();
                    } else {
                        ownerIpAddress = NetworkUtils.getDeviceAddress(wifiP2pGroup.getInterface());
                        LOG.info("JioWifiDirectManager", "onGroupUpdate: network interface ip " + ownerIpAddress);
                    }
                    LOG.info("JioWifiDirectManager", "onGroupUpdate: ownerIpAddress " + ownerIpAddress);
                    data.putString("IP", ownerIpAddress);
                }
                LOG.error("JioWifiDirectManager", "onGroupUpdate: hotspot created " + data.getString("SSID"));
                msg = this.uiHandler.obtainMessage(28);
            }
            msg.setData(data);
            this.uiHandler.sendMessage(msg);
        }
    }

    /**
     * Builds the peer from the device data received on an incoming connection, tags it with the
     * given MAC, and asks the service to secure that TCP link. Null device data is ignored. Any
     * exception is printed, and peerDevice may already have been replaced by then.
     */
    void onConnection(String macAddress, JSONObject deviceData) {
        if (deviceData != null) {
            try {
                this.peerDevice = new PeerDevice(deviceData);
                this.peerDevice.setWifiDirectId(macAddress);
                LOG.info("JioWifiDirectManager", "onConnection: this device " + this.thisDevice.toJsonObject());
                LOG.info("JioWifiDirectManager", "onConnection: peer device " + this.peerDevice.toJsonObject());
                if (this.wifiDirectService != null) {
                    this.wifiDirectService.securePeerTcpConnection(this.thisDevice.getWifiDirectAddress(), this.peerDevice.getWifiDirectAddress(), this.peerDevice.isReconnectionSupported());
                } else {
                    LOG.error("JioWifiDirectManager", "onConnection: bind to wifi direct service is gone");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns after the timeout, after a notifyAll on the shared lock, or after an interrupt. An
     * interrupt is logged and the method returns normally, leaving the caller to read its flag.
     */
    private void pause(long millis) {
        synchronized (PAUSE_LOCK) {
            try {
                LOG.debug("JioWifiDirectManager", "pause: start waiting");
                PAUSE_LOCK.wait(millis);
            } catch (InterruptedException e) {
                LOG.debug("JioWifiDirectManager", "pause: interrupted waiting for response? " + e.toString());
            }
        }
        LOG.debug("JioWifiDirectManager", "pause: finished waiting");
    }
}
