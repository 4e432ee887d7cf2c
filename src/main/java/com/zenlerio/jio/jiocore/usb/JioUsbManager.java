/*
 * Links the transfer engine to a bound UsbService for USB peer transfers.
 * startPeerConnectionService creates the two listeners, starts the service and binds to it.
 * onServiceConnected then registers the listeners, so service callbacks come back here and go on
 * to the EventSink engine or to the UI Handler as numbered messages. Outgoing JSON goes through
 * trySend, and sendSyncJson also blocks on a shared lock until clearPending, reached from
 * onTransferConfirmed, releases it or ten seconds pass. Atomic flags track confirmation, a pending
 * sync send, cancellation and teardown, and finish runs once, dropping the service, handler,
 * context and engine.
 */
package com.zenlerio.jio.jiocore.usb;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zenlerio.jio.jiocore.EventSink;
import com.zenlerio.jio.jiocore.StoragePaths;
import com.zenlerio.jio.jiocore.messaging.TransferCallbacks;
import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.otg.UsbService;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JioUsbManager implements TransferCallbacks {
    private static final FileLogger LOG = FileLogger.getInstance();
    /**
     * Static, so one lock is shared by every instance: clearPending on any manager wakes threads
     * paused in pause on all of them, and each woken caller then rereads its own waiting flag.
     */
    private static final Object waitLock = new Object();
    private Context context;
    private int notificationId;
    private Notification notification;
    private UsbService usbService;
    /**
     * Set when a peer connection is confirmed, by onConnectionResult or signalReadyToTransfer, and
     * cleared by finish and by error status 99; signalConnectionUpdate also uses it as its
     * monitor.
     */
    private final AtomicBoolean confirmed = new AtomicBoolean(false);
    /**
     * True while a sendSyncJson call waits for its confirmation; cleared by clearPending or by a
     * failed send.
     */
    private final AtomicBoolean waiting = new AtomicBoolean(false);
    /**
     * Set by the first accepted cancel and never cleared; while set, trySend refuses every send
     * and connection updates are stored but not posted.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Guards finish so its teardown runs at most once per instance.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * -1 means no mode is known yet. setUiHandler replays state only when the mode is known.
     */
    private int deviceMode = -1;
    /**
     * Last known connection status, -1 until an update carries a real value; kept with deviceMode
     * so setUiHandler can replay the pair.
     */
    private int connectionStatus = -1;
    /**
     * May be null: connection state is then stored for replay, while the other UI messages are
     * dropped.
     */
    private Handler uiHandler;
    private EventSink engine;
    /**
     * Android calls onServiceConnected after a successful bind; it takes the service from the
     * in-process LocalBinder, so the cast holds only for a UsbService running in this process, and
     * then registers both listeners.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LOG.info("JioUsbManager", "onServiceConnected: " + name + " " + binder);
            // A null binder leaves usbService and the listener registration unchanged.
            if (binder == null) {
                return;
            }
            LOG.info("JioUsbManager", "onServiceConnected: existing mUsbService " + JioUsbManager.this.usbService);
            JioUsbManager.this.usbService = ((UsbService.LocalBinder) binder).getService();
            LOG.info("JioUsbManager", "onServiceConnected: mJioUsbDataListener " + JioUsbManager.this.dataListener);
            LOG.info("JioUsbManager", "onServiceConnected: mJioUsbConnectionListener " + JioUsbManager.this.connectionListener);
            JioUsbManager.this.usbService.setListeners(JioUsbManager.this.dataListener, JioUsbManager.this.connectionListener);
            LOG.info("JioUsbManager", "onServiceConnected: new mUsbService " + JioUsbManager.this.usbService);
            LOG.info("JioUsbManager", "onServiceConnected: mUiHandler " + JioUsbManager.this.uiHandler);
            LOG.info("JioUsbManager", "onServiceConnected: DONE");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LOG.info("JioUsbManager", "onServiceDisconnected: " + name + ", existing mUsbService " + JioUsbManager.this.usbService);
            // Listeners are unset before the reference is dropped so the departing service stops
            // calling into this manager.
            if (JioUsbManager.this.usbService != null) {
                JioUsbManager.this.usbService.unsetListeners(JioUsbManager.this.dataListener, JioUsbManager.this.connectionListener);
                JioUsbManager.this.usbService = null;
            }
            LOG.info("JioUsbManager", "onServiceDisconnected: DONE " + name);
        }
    };
    private PeerDevice peerDevice;
    private JioUsbConnectionListener connectionListener;
    private JioUsbDataListener dataListener;

    public JioUsbManager(Context context, EventSink engine) {
        this.context = context;
        this.engine = engine;
        LOG.info("JioUsbManager", "new JioUsbManager instance " + this + " " + Thread.currentThread());
    }

    /**
     * Binds with flag 1 (Context.BIND_AUTO_CREATE) and passes the transfer directory as the
     * default storage path; the result only says the bind was requested, and usbService is set
     * later in onServiceConnected.
     */
    private boolean bindToUsbService() {
        LOG.info("JioUsbManager", "bindToPeerConnectionService: mUiHandler " + this.uiHandler);
        Intent bindIntent = new Intent(this.context, UsbService.class);
        bindIntent.putExtra("com.zenlerio.jio.otg.default_storage", StoragePaths.transferDir.getAbsolutePath());
        boolean rc = this.context.bindService(bindIntent, this.serviceConnection, 1);
        LOG.info("JioUsbManager", "bindToPeerConnectionService: bind requested? " + rc + " or bound already? " + (this.usbService != null));
        return rc;
    }

    private boolean isWaiting() {
        return this.waiting.get();
    }

    private boolean startWaiting() {
        return this.waiting.getAndSet(true);
    }

    /**
     * Posts message 15 with the peer device under the key PEER DEVICE; with no handler the notice
     * is dropped, not stored.
     */
    private void updateUiForConfirmedConnection() {
        LOG.info("JioUsbManager", "updateUiForConfirmedConnection: mUiHandler " + this.uiHandler);
        if (this.uiHandler != null) {
            Bundle b = new Bundle();
            b.putParcelable("PEER DEVICE", this.peerDevice);
            Message msg = this.uiHandler.obtainMessage(15);
            msg.setData(b);
            this.uiHandler.sendMessage(msg);
        }
    }

    // Blocks until clearPending() is called or the wait times out.
    private boolean waitForConfirmation() {
        long startTime = System.nanoTime();
        // Waits at most once, for up to 10000 ms; notifyAll from clearPending, an interrupt or a
        // spurious wakeup ends it early, and the result comes from the waiting flag alone. If
        // clearPending already ran, no wait happens and true is returned at once.
        if (isWaiting()) {
            pause(10000L);
        }
        boolean confirmed = !isWaiting();
        if (!confirmed) {
            LOG.error("JioUsbManager", "waitForConfirmation: not confirmed .. stopped after " + (System.nanoTime() - startTime) + "nS .. should we keep waiting? " + isWaiting());
        }
        return confirmed;
    }

    @Override
    public void stopTransferring() {
        LOG.error("JioUsbManager", "stopTransferring: TO BE IMPLEMENTED");
    }

    @Override
    public boolean resumePeerConnectionService() {
        LOG.info("JioUsbManager", "resumePeerConnectionService: mUiHandler " + this.uiHandler);
        // Unbinds, then binds again, so onServiceConnected runs on the new bind and registers the
        // listeners anew.
        this.context.unbindService(this.serviceConnection);
        LOG.info("JioUsbManager", "resumePeerConnectionService: unbind requested");
        boolean result = bindToUsbService();
        LOG.info("JioUsbManager", "resumePeerConnectionService: resuming? " + result);
        return result;
    }

    @Override
    public void clearPending() {
        LOG.debug("JioUsbManager", "stopWaiting: wasWaiting? " + this.waiting.get());
        // getAndSet clears the flag and reports whether a wait was pending; notifyAll is sent only
        // then, under waitLock as Object.notifyAll requires.
        if (this.waiting.getAndSet(false)) {
            synchronized (waitLock) {
                waitLock.notifyAll();
            }
        }
        LOG.debug("JioUsbManager", "stopWaiting: DONE");
    }

    @Override
    public ArrayList<PeerDevice> getPeerDevices() {
        // Holds zero or one device: the peer stored by the last confirmed connection, if any.
        ArrayList<PeerDevice> list = new ArrayList<>();
        if (this.peerDevice != null) {
            list.add(this.peerDevice);
        }
        return list;
    }

    @Override
    public void stopPeerConnectionService() {
        LOG.info("JioUsbManager", "stopPeerConnectionService");
        // Passes no request, so finish unbinds without cancelling a peer session.
        finish(null);
    }

    @Override
    public boolean startPeerConnectionService() {
        Intent startIntent;
        // Fresh listeners are made before the service starts so onServiceConnected has them to
        // register; each call replaces the previous pair.
        this.dataListener = new JioUsbDataListener(this);
        this.connectionListener = new JioUsbConnectionListener(this);
        startIntent = new Intent(this.context, UsbService.class);
        startIntent.putExtra("com.zenlerio.jio.otg.default_storage", StoragePaths.transferDir.getAbsolutePath());
        startIntent.putExtra("com.zenlerio.jio.otg.logging", JioSwitchApplication.isLoggingEnabled());
        // Notification extras are sent only on API 27 and above, and only after setNotification
        // supplied a notification with an id other than -1.
        if (Build.VERSION.SDK_INT > 26 && this.notificationId != -1 && this.notification != null) {
            startIntent.putExtra("com.zenlerio.jio.wifidirect.EXTRA_NOTIFICATION_ID", this.notificationId);
            startIntent.putExtra("com.zenlerio.jio.wifidirect.EXTRA_NOTIFICATION", this.notification);
        }
        // startService returns null when the service can't be found; the bind is attempted only
        // for a non-null component, and its request result becomes the return value.
        final ComponentName serviceName = this.context.startService(startIntent);
        LOG.info("JioUsbManager", "startPeerConnectionService: serviceName=" + serviceName);
        boolean started = serviceName != null;
        if (started) {
            return bindToUsbService();
        }
        return started;
    }

    public boolean isBoundToService() {
        LOG.debug("JioUsbManager", "isBoundToService: mUsbService " + this.usbService);
        return this.usbService != null;
    }

    /**
     * Teardown order: clear confirmation, cancel the peer session when a request is given, unbind,
     * drop handler, context and engine, then unset the listeners and release the service. A second
     * call returns at once.
     */
    private void finish(JSONObject request) {
        if (this.finished.getAndSet(true)) {
            LOG.info("JioUsbManager", "finish: called already");
            return;
        }
        LOG.info("JioUsbManager", "finish: mConfirmedConnection? " + this.confirmed.get());
        this.confirmed.set(false);
        LOG.info("JioUsbManager", "finish: mUsbService " + this.usbService);
        if (this.usbService != null) {
            LOG.info("JioUsbManager", "finish: if cancelled flag is set we should cancel the peer session before unbinding .. cancelled? " + this.cancelled.get());
            long startTime = System.currentTimeMillis();
            LOG.info("JioUsbManager", "finish: cancel peer session? " + (request != null));
            if (request != null) {
                this.usbService.cancelPeerSession(request);
            }
            LOG.info("JioUsbManager", "finish: cancelPeerSession done after " + (System.currentTimeMillis() - startTime) + "mSec");
            LOG.info("JioUsbManager", "finish: mContext " + this.context);
            LOG.info("JioUsbManager", "finish: usb service connection " + this.serviceConnection);
            if (this.context != null) {
                try {
                    LOG.info("JioUsbManager", "finish: unbind if needed");
                    // Errors from unbinding, such as a connection that was never registered, are
                    // logged and swallowed so the rest of teardown still runs.
                    this.context.unbindService(this.serviceConnection);
                } catch (Exception e) {
                    LOG.info("JioUsbManager", "finish: " + e.toString());
                }
            }
        }
        this.uiHandler = null;
        this.context = null;
        this.engine = null;
        // Android does not call onServiceDisconnected for an explicit unbind, so the listeners are
        // unset here instead.
        if (this.usbService != null) {
            this.usbService.unsetListeners(this.dataListener, this.connectionListener);
            this.usbService = null;
            this.connectionListener = null;
            this.dataListener = null;
        }
        LOG.info("JioUsbManager", "finish: DONE");
    }

    @Override
    public void setUiHandler(Handler handler) {
        LOG.error("JioUsbManager", "setUiHandler: current handler " + this.uiHandler);
        LOG.error("JioUsbManager", "setUiHandler: new handler " + handler);
        LOG.error("JioUsbManager", "setUiHandler: current connection [" + this.deviceMode + "," + this.connectionStatus + "]");
        this.uiHandler = handler;
        // Replays the stored state to the new handler; for example, after an update of mode 1 and
        // status 3 arrived with no handler, registering one posts message 12 with 1 and 3.
        if (this.deviceMode != -1) {
            signalConnectionUpdate(this.deviceMode, this.connectionStatus);
        }
    }

    void onFileComplete(String id, long total) {
        LOG.debug("JioUsbManager", "onFileComplete: ID:" + id + " " + total);
        this.engine.onFileComplete(id, total);
    }

    @Override
    public void unsetUiHandler(Handler handler) {
        // Clears only when the given handler is the current one, so an owner that was already
        // replaced can't remove the newer handler.
        if (this.uiHandler == handler) {
            this.uiHandler = null;
        }
    }

    @Override
    public void signalReadyToTransfer() {
        LOG.info("JioUsbManager", "signalReadyToTransfer: mUiHandler " + this.uiHandler);
        // Marks the connection confirmed; the previous value is only logged.
        boolean background = this.confirmed.getAndSet(true);
        LOG.debug("JioUsbManager", "signalReadyToTransfer: confirmed connection already " + background + " .. now " + this.confirmed.get());
        // The handler is read once into a local so a concurrent unsetUiHandler can't null it
        // between the check and the send.
        Handler handler = this.uiHandler;
        if (handler != null) {
            handler.sendEmptyMessage(13);
        }
    }

    @Override
    public void setNotification(int notificationId, Notification notification) {
        this.notificationId = notificationId;
        this.notification = notification;
    }

    void onFileProgress(String id, long sent, long total) {
        long duration = 0;
        // Percentage for the log only; for example, sent 512 of total 2048 gives 25. A total of 0
        // makes the float division NaN or infinite, which Math.round turns into 0 or
        // Integer.MAX_VALUE.
        int progress = Math.round(sent * 100.0F / total);
        LOG.debug("JioUsbManager", "onFileProgress: ID:" + id + " " + sent + "/" + total + " .. " + progress + "%");
        // The engine gets the sent byte count and a duration of 0; progress arriving after finish
        // has nulled the engine is logged and dropped.
        if (this.engine != null) {
            this.engine.onFileProgress(id, sent, duration);
        } else {
            LOG.error("JioUsbManager", "onFileProgress: mEngine is NULL");
        }
    }

    void onFileStart(String id, long received, long total) {
        LOG.debug("JioUsbManager", "onFileStart: " + this + " .. ID:" + id + ", " + received + "/" + total);
        this.engine.onFileStart(id, received, total);
    }

    @Override
    public boolean sendSyncJson(JSONObject jsonObject) {
        long startTime = System.nanoTime();
        LOG.error("JioUsbManager", "sendSyncJSON: " + jsonObject);
        // Marked waiting before the send so a confirmation arriving before waitForConfirmation
        // starts still clears the flag and is not missed.
        startWaiting();
        boolean sent = trySend(jsonObject);
        boolean confirmed;
        if (sent) {
            confirmed = waitForConfirmation();
        } else {
            // A failed send clears waiting itself, since no confirmation will come to clear it.
            this.waiting.set(false);
            confirmed = false;
        }
        if (!confirmed) {
            LOG.error("JioUsbManager", "sendSyncJSON: sent? " + sent + ", not confirmed after " + (System.nanoTime() - startTime) + "nSec");
            LOG.info("JioUsbManager", "sendSyncJSON: " + jsonObject);
        }
        return confirmed;
    }

    private void onConfirmedConnection(PeerDevice device) {
        LOG.info("JioUsbManager", "confirmedConnection: " + device);
        this.peerDevice = device;
        updateUiForConfirmedConnection();
    }

    void onError(int newStatus, String data) {
        LOG.error("JioUsbManager", "onError: " + newStatus + " " + data);
        // Status 99 posts status 2 to the UI while keeping the mode (-1 means keep) and drops
        // confirmation, so the next onConnectionResult is handled as a new connection; other
        // statuses are only logged.
        if (newStatus == 99) {
            signalConnectionUpdate(-1, 2);
            this.confirmed.set(false);
        }
    }

    @Override
    public void onFileConfirmed(String path, long received) {
        LOG.info("JioUsbManager", "didReceiveFileConfirmation: filePath=" + path + ", receiver confirms " + received + " bytes");
        this.engine.didReceiveFileConfirmation(path, received);
    }

    @Override
    public void connectWithDevice(PeerDevice selectedDevice) {
        LOG.info("JioUsbManager", "connectWithDevice: are we bound to UsbService? " + (this.usbService == null ? "NO" : "YES"));
        LOG.info("JioUsbManager", "connectWithDevice: mUiHandler " + this.uiHandler);
        // When bound, the listeners are registered again before the device scan. When unbound,
        // only a bind is requested; onServiceConnected registers the listeners but does not scan,
        // so connecting needs another call once bound.
        if (this.usbService != null) {
            LOG.info("JioUsbManager", "connectWithDevice: can check and connect to any device on " + this.usbService);
            LOG.info("JioUsbManager", "connectWithDevice: mJioUsbDataListener " + this.dataListener);
            LOG.info("JioUsbManager", "connectWithDevice: mJioUsbConnectionListener " + this.connectionListener);
            this.usbService.setListeners(this.dataListener, this.connectionListener);
            this.usbService.checkAndConnectDevices();
        } else {
            LOG.info("JioUsbManager", "connectWithDevice: we need to bind to service first before we can connect");
            bindToUsbService();
        }
        LOG.info("JioUsbManager", "connectWithDevice: DONE");
    }

    @Override
    public void onObjectReceived(JSONObject jsonObject) {
        try {
            // getString throws when "data.type" is absent, so such an object is printed as a stack
            // trace and never reaches the engine.
            LOG.debug("JioUsbManager", "receivedJSONMessage: type " + jsonObject.getString("data.type"));
            this.engine.didReceiveObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTransferEnded() {
        this.engine.didReceiveTransferComplete();
    }

    void signalPermissionGranted(int msg) {
        // Unlike connection updates, a permission result with no handler is dropped, not stored
        // for replay.
        if (this.uiHandler == null) {
            LOG.error("JioUsbManager", "signalPermissionGranted: no UI handler registered - ignore for now?");
            return;
        }
        // Message 11 carries the service's value in arg1, with arg2 fixed at -1.
        this.uiHandler.sendMessage(this.uiHandler.obtainMessage(11, msg, -1));
    }

    @Override
    public void onConnectionResult(PeerDevice device, boolean proceed) {
        LOG.info("JioUsbManager", "didReceiveConnectionRequest: from " + device);
        LOG.info("JioUsbManager", "didReceiveConnectionRequest: mConfirmedConnection? " + this.confirmed.get());
        LOG.info("JioUsbManager", "didReceiveConnectionRequest: connection confirmed already? " + this.confirmed.get());
        // Only the first result after confirmation was cleared stores the device and notifies the
        // UI; if signalReadyToTransfer already set confirmed, the device is not stored here.
        if (!this.confirmed.getAndSet(true)) {
            LOG.info("JioUsbManager", "didReceiveConnectionRequest: handle confirmed connection");
            onConfirmedConnection(device);
        }
        // When proceed is true the engine confirms the connection; otherwise the ready signal (message 13) goes
        // to the UI.
        if (proceed) {
            this.engine.sendConnectionConfirmation();
        } else {
            signalReadyToTransfer();
        }
    }

    @Override
    public void onCancelTransfer() {
        LOG.info("JioUsbManager", "didReceiveCancelTransfer: confirmed connection? " + this.confirmed.get());
        LOG.info("JioUsbManager", "didReceiveCancelTransfer: sync json request waiting? " + this.waiting.get());
        // Cancels are ignored until a connection is confirmed. Because cancelled is never reset,
        // the engine hears of a cancel at most once per instance.
        if (this.confirmed.get()) {
            if (!this.cancelled.getAndSet(true)) {
                LOG.info("JioUsbManager", "didReceiveCancelTransfer: pass to engine now");
                this.engine.didReceiveTransferCancel();
            }
            LOG.info("JioUsbManager", "didReceiveCancelTransfer: DONE");
            return;
        }
        LOG.error("JioUsbManager", "didReceiveCancelTransfer: IGNORED .. AS WE DO NOT HAVE A CONFIRMED CONNECTION YET");
    }

    @Override
    public void showScreen(int screenId) {
        LOG.info("JioUsbManager", "didReceiveShowScreen: #" + screenId);
        this.engine.didReceiveShowScreen(screenId);
    }

    @Override
    public void onManifest(String manifest) {
        LOG.info("JioUsbManager", "didReceivePrepareToReceive");
        this.engine.didReceivePrepareToReceive(manifest);
    }

    @Override
    public void onFilesAnnounced(JSONArray filesJsonArray) {
        LOG.info("JioUsbManager", "didReceiveAnnounceFiles: " + filesJsonArray.length() + " files announced");
        this.engine.didReceiveAnnounceFiles(filesJsonArray);
    }

    @Override
    public void onTransferConfirmed() {
        LOG.error("JioUsbManager", "didReceiveTransferCompleteConfirmed:");
        // Releases any caller blocked in sendSyncJson.
        clearPending();
    }

    @Override
    public void requestFile(String id, String downloadFilePath, long expectedSize, JSONObject request) {
        Log.d("JioUsbManager", "requestFile: ID:" + id + " " + downloadFilePath + " " + expectedSize + " " + request);
        if (this.usbService != null) {
            this.usbService.requestFile(this.peerDevice.getPeerId(), id, downloadFilePath, expectedSize, request);
        } else {
            Log.e("JioUsbManager", "requestFile: bind to usb service is gone");
        }
    }

    @Override
    public void sendFile(String id, long sentSize) {
        LOG.debug("JioUsbManager", "sendFile: " + id + " starting from " + sentSize);
        if (this.usbService != null) {
            this.usbService.sendFile(id, sentSize);
        } else {
            Log.e("JioUsbManager", "sendFile: bind to usb service is gone");
        }
    }

    // A value of -1 keeps the previously known mode or status.
    void signalConnectionUpdate(int mode, int status) {
        LOG.debug("JioUsbManager", "signalConnectionUpdate: " + this.uiHandler + " [" + mode + "," + status + "]");
        // Mode and status are updated as a pair under the confirmed flag's monitor; for example,
        // stored (1, 3) and a call with (-1, 2) leave (1, 2).
        synchronized (this.confirmed) {
            this.deviceMode = mode == -1 ? this.deviceMode : mode;
            this.connectionStatus = status == -1 ? this.connectionStatus : status;
            LOG.debug("JioUsbManager", "signalConnectionUpdate: deviceMode " + this.deviceMode + ", connectionStatus " + this.connectionStatus);
        }
        // Without a handler the state is kept and replayed by setUiHandler. While cancelled, it
        // is stored but not sent.
        if (this.uiHandler == null) {
            LOG.debug("JioUsbManager", "signalConnectionUpdate: no UI handler registered .. apply update later [" + this.deviceMode + ", " + this.connectionStatus + "]");
        } else if (!this.cancelled.get()) {
            Message msg = this.uiHandler.obtainMessage(12, this.deviceMode, this.connectionStatus);
            this.uiHandler.sendMessage(msg);
        }
    }

    @Override
    public boolean trySend(JSONObject jsonObject) {
        // Once cancelled, every send fails, including those from sendSyncJson, which then returns
        // false without waiting.
        if (this.cancelled.get()) {
            LOG.info("JioUsbManager", "sendJSON: won't send .. transfers cancelled");
            return false;
        }
        LOG.debug("JioUsbManager", "sendJSON: mUsbService " + this.usbService);
        // False when no service is bound or when the service rejects the message.
        if (this.usbService == null || !this.usbService.sendJson(jsonObject)) {
            return false;
        }
        return true;
    }

    private void pause(long msSec) {
        // Object.wait needs the monitor held; an interrupt is logged and ends the pause early.
        synchronized (waitLock) {
            try {
                LOG.error("JioUsbManager", "pause: start waiting");
                waitLock.wait(msSec);
            } catch (InterruptedException e) {
                LOG.error("JioUsbManager", "pause: interrupted waiting for response? " + e.toString());
            }
        }
    }

    @Override
    public boolean isFileResumeSupported() {
        return false;
    }
}
