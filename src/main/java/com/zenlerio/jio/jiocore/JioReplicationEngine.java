/*
 * Carries a peer-to-peer transfer between two devices, speaking a JSON method protocol. Requests
 * name a method and carry typed methodArguments, and replies carry a methodReturn entry instead.
 * Binding reads intent extras to pick a transport and a notification, and unbinding or destruction
 * releases both through cleanUp. On the sending side, replicateFiles announces files. On the
 * receiving side, didReceiveAnnounceFiles builds a session, and then requestNextFile, requestFile,
 * onFileComplete and handleCompletedFile repeat until the session reports complete and endTransfer
 * goes out. Single objects arriving through didReceiveObject are turned into typed model objects
 * for the delegate, and a shared cancel flag stops the file chain.
 */
package com.zenlerio.jio.jiocore;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.zenlerio.jio.jiocore.messaging.TransferCallbacks;
import com.zenlerio.jio.jiocore.messaging.TransferFile;
import com.zenlerio.jio.jiocore.messaging.TransferFileSession;
import com.zenlerio.jio.jiocore.model.AccountObject;
import com.zenlerio.jio.jiocore.model.AppObject;
import com.zenlerio.jio.jiocore.model.AudioObject;
import com.zenlerio.jio.jiocore.model.CallLogObject;
import com.zenlerio.jio.jiocore.model.ContactObject;
import com.zenlerio.jio.jiocore.model.DeviceDescriptor;
import com.zenlerio.jio.jiocore.model.EventObject;
import com.zenlerio.jio.jiocore.model.FileObject;
import com.zenlerio.jio.jiocore.model.GroupObject;
import com.zenlerio.jio.jiocore.model.JioTransferObject;
import com.zenlerio.jio.jiocore.model.JsonItem;
import com.zenlerio.jio.jiocore.model.MessageObject;
import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.model.PhotoInfo;
import com.zenlerio.jio.jiocore.model.PlaylistObject;
import com.zenlerio.jio.jiocore.model.RingtoneObject;
import com.zenlerio.jio.jiocore.model.TransferProgress;
import com.zenlerio.jio.jiocore.model.VideoObject;
import com.zenlerio.jio.jiocore.model.WifiSettings;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.JioNotificationManager;
import com.zenlerio.jio.jiocore.support.ServiceBinder;
import com.zenlerio.jio.jiocore.support.TextCodec;
import com.zenlerio.jio.jiocore.support.ThreadManager;
import com.zenlerio.jio.jiocore.usb.JioUsbManager;
import com.zenlerio.jio.jiocore.utils.DeviceUtils;
import com.zenlerio.jio.jiocore.wifidirect.JioWifiDirectManager;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound service that owns the current peer connection, either USB or Wi-Fi Direct, and turns
 * incoming protocol events into delegate callbacks. At most one connection exists at a time;
 * switching transport first calls stopPeerConnectionService on the old one and then replaces it.
 */
public class JioReplicationEngine extends Service implements EventSink {

	private static final FileLogger log = FileLogger.getInstance();
	/**
	 * The single binder returned from every onBind; handleBinding installs mForegroundListener on
	 * it and cleanUp removes it again.
	 */
	private final LocalBinder mBinder = new LocalBinder();

	/**
	 * Bound clients cast the IBinder from onBind to this type and call getService to reach this
	 * engine instance directly.
	 */
	public class LocalBinder extends ServiceBinder {
		public JioReplicationEngine getService() { return JioReplicationEngine.this; }
	}

	/**
	 * Set true by didReceiveTransferCancel and reset only when didReceiveAnnounceFiles starts a
	 * new session; while true, onFileComplete drops finished files and handleCompletedFile neither
	 * confirms, requests more nor sends endTransfer.
	 */
	private final AtomicBoolean mIsCancelledFlag = new AtomicBoolean(false);
	private ReplicationEventListener mDelegate;
	/**
	 * Shared by every instance and by the static name helpers: its session id is taken once when
	 * the class loads, each manager creation rewrites its transport type, and generateDeviceName
	 * may replace its uuid.
	 */
	private static final PeerDevice sLocalDevice = new PeerDevice(Build.MANUFACTURER, Build.MODEL, JioSwitchApplication.generateSessionId());
	/**
	 * The one live transport. Null before either use method runs and after
	 * stopPeerConnectionService; most senders below check it and silently skip when it is null.
	 */
	private TransferCallbacks mPeerConnection;

	/**
	 * Holds the file list of the current transfer, either the outgoing one built by replicateFiles
	 * or the incoming one built by didReceiveAnnounceFiles; requestNextFile and onFileComplete
	 * read it without a null check.
	 */
	private TransferFileSession mTransferFileSession;
	private Notification mNotification;
	/**
	 * Guard for cleanUp, reset to false on every bind or rebind by handleBinding.
	 */
	private boolean mIsCleaned;
	private Marker mDeviceDiscoveryListener;
	/**
	 * A handler parked here only while mPeerConnection is null; the next manager created takes it
	 * over and this field is cleared.
	 */
	private Handler mUiHandler;

	/**
	 * Handed to mBinder in handleBinding and removed in cleanUp, so no foreground request reaches
	 * an engine that has been cleaned up.
	 */
	private final ServiceBinder.ForegroundCallback mForegroundListener = new ServiceBinder.ForegroundCallback() {

		// Notification id 3 matches the id given to setNotification by each manager. Without a
		// notification, foreground is not requested.
		@Override
		public void onStartForeground() {
            final JioReplicationEngine engine = JioReplicationEngine.this;
            final boolean requiresForeground = engine.shouldRunForeground();
            log.debug("JioReplicationEngine", "startForeground: " + engine + " " + (requiresForeground ? "requires" : "does not require") + " foreground status");
            if (JioReplicationEngine.this.mNotification != null && requiresForeground) {
                engine.startForeground(3, JioReplicationEngine.this.mNotification);
            }
		}

		@Override
		public void onStopForeground() {
			// Passing true also removes the foreground notification.
			JioReplicationEngine.this.stopForeground(true);
		}
	};

	/**
	 * With a live connection the handler goes straight to it and is not kept here, so a later
	 * transport switch will not carry it over; otherwise it waits in mUiHandler for the next
	 * manager.
	 */
	public void setUiHandler(Handler handler) {
		log.info("JioReplicationEngine", "setUiHandler: handler " + handler);
		log.info("JioReplicationEngine", "setUiHandler: mPeerConnection " + mPeerConnection);
		if (mPeerConnection != null) {
			mPeerConnection.setUiHandler(handler);
		} else {
			mUiHandler = handler;
		}
	}

	/**
	 * Clears the handler from both places it might be held; the parked copy is dropped only when
	 * it is the same instance, so removing a stale handler leaves a newer one in place.
	 */
	public void unsetUiHandler(Handler handler) {
		log.info("JioReplicationEngine", "unsetUiHandler: handler " + handler);
		log.info("JioReplicationEngine", "unsetUiHandler: mPeerConnection " + mPeerConnection);
		log.info("JioReplicationEngine", "unsetUiHandler: mUiHandler " + mUiHandler);
		if (mPeerConnection != null) {
			mPeerConnection.unsetUiHandler(handler);
		}
		if (mUiHandler == handler) {
			mUiHandler = null;
		}
	}

	public JioReplicationEngine() {
		super();
		log.info("JioReplicationEngine", "JioReplicationEngine");
	}

	@Override
	public IBinder onBind(Intent intent) {
		log.info("JioReplicationEngine", "onBind:");
		handleBinding(intent);
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		log.info("JioReplicationEngine", "onCreate:");
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.info("JioReplicationEngine", "onDestroy:");
        cleanUp();
        log.info("JioReplicationEngine", "onDestroy: DONE");
    }

	@Override
	public void onRebind(Intent intent) {
		log.info("JioReplicationEngine", "onRebind:");
		handleBinding(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log.info("JioReplicationEngine", "onStartCommand: intent=" + intent);
		// With START_NOT_STICKY the system does not recreate the service for this start request if
		// the process is killed.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		log.info("JioReplicationEngine", "onUnbind:");
		// handleBinding resets mIsCleaned on the next bind, so this cleanUp does not block the one
		// after a rebind.
		cleanUp();
		// allows onRebind to be called for later bindings
		return true;
	}

	/**
	 * An existing USB connection is kept and only shown with the notification again. Any other
	 * connection gets stopPeerConnectionService called on it and is then replaced. A UI handler stored while
	 * no connection existed is handed to the new one and cleared.
	 */
	public void useUsbManager() {
		
		boolean resuming = false;
		if (mPeerConnection != null && mPeerConnection instanceof JioUsbManager) {
			// The resume result is only logged; the kept manager still gets the notification
			// re-applied, which may be a new one from the latest bind extras.
			resuming = mPeerConnection.resumePeerConnectionService();
			log.debug("JioReplicationEngine", "useUsbManager: resuming? " + resuming);
			mPeerConnection.setNotification(3, mNotification);
		} else {
			if (mPeerConnection != null) {
				log.info("JioReplicationEngine", "useUsbManager: need to stop the existing peer connection service " + mPeerConnection);
				mPeerConnection.stopPeerConnectionService();
			}
			// Set before construction so device JSON built from sLocalDevice from here on reports
			// the usb transport.
			sLocalDevice.setTransportType("usb");
			mPeerConnection = new JioUsbManager(this, this);
			// The manager receives the notification before startPeerConnectionService is called.
			mPeerConnection.setNotification(3, mNotification);
			boolean isStartingUp = mPeerConnection.startPeerConnectionService();
			log.debug("JioReplicationEngine", "useUsbManager: starting? " + isStartingUp);
			log.debug("JioReplicationEngine", "useUsbManager: UI Handler " + ((mUiHandler != null) ? mUiHandler : "<THERE IS NO UI HANDLER>"));
			if (mUiHandler != null) {
				mPeerConnection.setUiHandler(mUiHandler);
				mUiHandler = null;
			}
			log.debug("JioReplicationEngine", "useUsbManager: new JioUsbManager instantiated .. " + mPeerConnection);
		}
		log.debug("JioReplicationEngine", "useUsbManager: DONE");
	}	// useUsbManager

	public boolean isUsingUsbService() {
		
		log.debug("JioReplicationEngine", "isUsingUsbService: mPeerConnection " + mPeerConnection);
		// A USB manager that is not bound to its service counts as not in use, which also drops
		// getMaxBatchSize to 50.
		return ((mPeerConnection != null) && (mPeerConnection instanceof JioUsbManager) && ((JioUsbManager)mPeerConnection).isBoundToService());
	}

	public boolean isUsingWifiDirectService() {
		
		log.debug("JioReplicationEngine", "isUsingWifiDirectService: mPeerConnection " + mPeerConnection);
		// As with USB, the manager type alone is not enough; its service must also be bound.
		return ((mPeerConnection != null) && (mPeerConnection instanceof JioWifiDirectManager) && ((JioWifiDirectManager)mPeerConnection).isServiceBound());
	}

	/**
	 * Returns null, not an empty list, when no transport exists.
	 */
	public ArrayList<PeerDevice> getPeerDevices() {
		
		ArrayList<PeerDevice> devices = null;
		if (mPeerConnection != null) {
			devices = mPeerConnection.getPeerDevices();
		}
		return devices;
	}

	/**
	 * The VOID "cancelTransfer" reply is handed to the connection before the delegate hears of the
	 * cancel and before the connection is told to stop transferring (stopTransferring).
	 */
	@Override
	public void didReceiveTransferCancel() {
		log.debug("JioReplicationEngine", "didReceiveTransferCancel: mDelegate=" + mDelegate);
		// Set before anything is sent, so file completions reported from here on are dropped by
		// onFileComplete.
		mIsCancelledFlag.set(true);
		if (mPeerConnection != null) {
			mPeerConnection.trySend(createVoidResponse("cancelTransfer"));
			log.debug("JioReplicationEngine", "didReceiveTransferCancel: void sent");
		}
		if (mDelegate != null) {
			log.debug("JioReplicationEngine", "didReceiveTransferCancel: PASS ON CANCEL MESSAGE");
			mDelegate.onTransferCancel();
		}
		log.debug("JioReplicationEngine", "didReceiveTransferCancel: mPeerConnection=" + mPeerConnection);
		if (mPeerConnection != null) {
			log.info("JioReplicationEngine", "didReceiveTransferCancel: stop transferring");
			mPeerConnection.stopTransferring();
		}
	}

	/**
	 * Fills in a profile name if it is empty, so the device JSON sent to the peer always carries
	 * one. sendConnectionRequest does the same with "connect".
	 */
	@Override
	public void sendReconnectionRequest() {
		if (sLocalDevice.getProfileName().isEmpty()) {
			sLocalDevice.setProfileName(null);
		}
		JSONObject object = buildRequest("reconnect", null, null, sLocalDevice.toJsonObject());
		if (mPeerConnection != null) {
			mPeerConnection.trySend(object);
		} else {
			log.error("JioReplicationEngine", "sendReconnectionRequest: can't connected .. no connection protocol implementation!");
		}
	}

	@Override
	public void sendConnectionRequest() {
		if (sLocalDevice.getProfileName().isEmpty()) {
			sLocalDevice.setProfileName(null);
		}
		// Request shape: methodName connect, an empty methodArguments array, and the local device
		// JSON under fromDevice.
		JSONObject object = buildRequest("connect", null, null, sLocalDevice.toJsonObject());
		if (mPeerConnection != null) {
			mPeerConnection.trySend(object);
		} else {
			log.error("JioReplicationEngine", "sendConnectionRequest: can't connected .. no connection protocol implementation!");
		}
	}

	@Override
	public void sendConnectionConfirmation() {
		// The reply is sent from a ThreadManager task, so this returns before sending;
		// mPeerConnection is read when the task runs, so a transport swapped in between receives
		// it, and with none the task only logs false.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (sLocalDevice.getProfileName().isEmpty()) {
					sLocalDevice.setProfileName(null);
				}
				// Reply shape, unlike sendConnectionRequest: a methodReturn array with one VOID
				// entry, plus the device JSON under fromDevice.
				JSONObject object = createVoidResponse("connect", sLocalDevice.toJsonObject());
				boolean isSent = (mPeerConnection != null) ? mPeerConnection.trySend(object) : false;
				log.info("JioReplicationEngine", "sendConnectionConfirmation: DONE? " + isSent);
			}
		};
		ThreadManager.getInstance().execute(runnable, "SEND CONNECTION CONFIRMATION");
		log.info("JioReplicationEngine", "sendConnectionConfirmation: SCHEDULED");
	}

	public int getMaxBatchSize() {
		
		// Example: a bound USB manager gives 1000; Wi-Fi Direct, an unbound USB manager or no
		// connection gives 50.
		return isUsingUsbService() ? 1000 : 50;
	}

	public void useWifiDirectManager(int groupMode) {
		log.debug("JioReplicationEngine", "useWifiDirectManager: groupMode? " + groupMode);
		log.debug("JioReplicationEngine", "useWifiDirectManager: mNotification " + mNotification);
		// Only the manager type is checked here, not whether its service is bound, so any existing
		// Wi-Fi Direct manager is kept and resumed rather than replaced.
		if (!isWifiDirectActive()) {
			log.debug("JioReplicationEngine", "useWifiDirectManager: no valid manager currently");
			if (mPeerConnection != null) {
				log.info("JioReplicationEngine", "useWifiDirectManager: need to stop the existing peer connection service .. " + mPeerConnection);
				mPeerConnection.stopPeerConnectionService();
			}
			createWifiDirectManager(groupMode);
			log.debug("JioReplicationEngine", "useWifiDirectManager: new JioWifiDirectManager instantiated .. " + mPeerConnection);
		} else {
			log.debug("JioReplicationEngine", "useWifiDirectManager: current manager " + mPeerConnection);
			log.debug("JioReplicationEngine", "useWifiDirectManager: current manager group mode = " + ((JioWifiDirectManager)mPeerConnection).getOperationMode());
			((JioWifiDirectManager)mPeerConnection).setOperationMode(groupMode);
			boolean resuming = mPeerConnection.resumePeerConnectionService();
			log.debug("JioReplicationEngine", "useWifiDirectManager: resuming? " + resuming);
			mPeerConnection.setNotification(3, mNotification);
		}
		log.debug("JioReplicationEngine", "useWifiDirectManager: DONE");
	}	// useWifiDirectManager

	/**
	 * An existing Wi-Fi Direct manager has its mode reset instead of being recreated; otherwise a
	 * new manager in group mode 2 is created.
	 */
	public void createWifiDirectGroup() {
		log.debug("JioReplicationEngine", "createWifiDirectGroup:");
		if ((mPeerConnection != null) && (mPeerConnection instanceof JioWifiDirectManager)) {
			((JioWifiDirectManager) mPeerConnection).resetOperationMode();
		} else {
			createWifiDirectManager(2);
		}
		log.debug("JioReplicationEngine", "createWifiDirectGroup: DONE");
	}

	/**
	 * Continues an existing session by asking for its next file; with no session it does nothing.
	 */
	public void resumeTransfer() {
		log.error("JioReplicationEngine", "resumeTransfer: mTransferFileSession " + mTransferFileSession);
		if (mTransferFileSession != null) {
			requestNextFile();
		}
	}

	/**
	 * The cancel request carries no arguments and no fromDevice, and goes through sendSyncJson
	 * rather than trySend.
	 */
	public void sendTransferCancel() {
		log.info("JioReplicationEngine", "sendTransferCancel");
		if (mPeerConnection != null) {
			log.error("JioReplicationEngine", "sendTransferCancel: DOES THIS CAUSE PROBLEMS FOR USB? does the sending need to be delayed?");
			mPeerConnection.sendSyncJson(createSimpleRequest("cancelTransfer"));
		} else {
			log.error("JioReplicationEngine", "sendTransferCancel: no available transfer service");
		}
	}

	/**
	 * Reached on the receiving side from handleCompletedFile once the session is complete;
	 * didReceiveTransferComplete answers such a request with a VOID endTransfer reply.
	 */
	public void sendTransferComplete() {
		log.info("JioReplicationEngine", "sendTransferComplete");
		if (mPeerConnection != null) {
			JSONObject data = createSimpleRequest("endTransfer");
			mPeerConnection.trySend(data);
		}
	}

	/**
	 * stopPeerConnectionService is called on the old connection before its reference is dropped. Does nothing
	 * when no connection exists.
	 */
	public void stopPeerConnectionService() {
		log.info("JioReplicationEngine", "stopPeerConnectionService: mPeerConnection " + mPeerConnection);
		if (mPeerConnection != null) {
			mPeerConnection.stopPeerConnectionService();
			mPeerConnection = null;
		}
	}

	/**
	 * Its body runs at most once per binding, so onUnbind followed by onDestroy releases only
	 * once. The foreground callback and delegate are cleared before the connection is stopped.
	 */
	private void cleanUp() {
		log.info("JioReplicationEngine", "cleanUp: mIsCleaned? " + mIsCleaned);
		log.info("JioReplicationEngine", "cleanUp: clean mPeerConnection=" + mPeerConnection);
		if (!mIsCleaned) {
			mBinder.setForegroundCallback(null);
			mDelegate = null;
			stopPeerConnectionService();
			mIsCleaned = true;
			log.info("JioReplicationEngine", "cleanUp: DONE");
		}
	}

	/**
	 * Returns the shared object itself, so changes made by callers show up in every later request
	 * that includes the device JSON.
	 */
	public static PeerDevice getLocalDevice() {
		
		return sLocalDevice;
	}
	
	public static String getDeviceName() {
		return sLocalDevice.getDisplayNameWithDetails(true);
	}

	public static String getDeviceInfo() {
		return sLocalDevice.getCombinedName();
	}

	private boolean isWifiDirectActive() {
		return ((mPeerConnection != null) && mPeerConnection instanceof JioWifiDirectManager);
	}

	private void handleBinding(Intent intent) {
		log.info("JioReplicationEngine", "handleBinding:");
		// Installed on every bind and rebind; cleanUp is the only place it is removed.
		mBinder.setForegroundCallback(mForegroundListener);
		// Re-arms cleanUp for this binding.
		mIsCleaned = false;
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Defaults: no services, mode 1, and transfer type -1, which is only logged.
				int appServicesToStart = extras.getInt("SERVICES_TO_START", 0);
				int modeToStart = extras.getInt("com.zenlerio.jio.wifidirect.EXTRA_MODE", 1);
				int transferType = extras.getInt("com.zenlerio.jio.jioswitch.transfer_type", -1);
				mNotification = extras.getParcelable("com.zenlerio.jio.jioswitch.notification");
				log.info("JioReplicationEngine", "handleBinding: servicesToStart=" + appServicesToStart + ", operationMode=" + modeToStart + ", transferType=" + transferType + ", mNotification=" + mNotification);
				// setNotification and startForeground are given mNotification, so a default one
				// is built when the binder supplied none.
				if (mNotification == null) {	// create background notification *before* attempting to start foreground
					mNotification = createDefaultNotification(extras);
				}
				// Wi-Fi Direct (flag 8) wins over USB (flag 4): for example 12 has both bits, 12 &
				// 8 == 8, so only Wi-Fi Direct starts; 0 starts neither.
				if (hasFlag(appServicesToStart, 8)) {
					log.info("JioReplicationEngine", "handleBinding: START_WIFI_DIRECT");
					useWifiDirectManager(modeToStart);
				} else if (hasFlag(appServicesToStart, 4)) {
					log.info("JioReplicationEngine", "handleBinding: START_USB");
					useUsbManager();
				}
			}
		}
		// Runs on every bind, including one with no intent or no extras.
		JioReplicationClient.getInstance().start();
		log.info("JioReplicationEngine", "handleBinding: replication client started?");
	}

    private boolean hasFlag(int flags, int flag) {
        // Every bit of flag must be set: flags 12 with flag 4 gives 12 & 4 = 4, true; flags 8 with
        // flag 4 gives 0, false.
        return (flags & flag) == flag;
    }

    private boolean shouldRunForeground() {
        // Always true, so onStartForeground is decided only by whether a notification exists.
        return true;
    }

	/**
	 * The delegate receives every forwarded event; after cleanUp sets it to null, events are
	 * dropped and processFile returns null.
	 */
	public void setDelegate(ReplicationEventListener delegate) {
		mDelegate = delegate;
	}

	/**
	 * Returns null both when the announcement was sent and when there is no connection; only a
	 * failed send returns the input list. Missing or unreadable files are left out of the
	 * announcement but not out of that returned list.
	 */
	public ArrayList<String> replicateFiles(ArrayList<String> filePaths) {
		if (mPeerConnection != null) {
			long start = System.nanoTime();
			JSONArray array = buildFileAnnouncement(filePaths);
			log.info("JioReplicationEngine", "replicateFiles: prepared after " + (System.nanoTime() - start) + " nanosecs");
			// The session is built before sending, so it exists even when the send fails.
			mTransferFileSession = new TransferFileSession(array, (mPeerConnection != null) ? mPeerConnection.isFileResumeSupported() : false);
			log.info("JioReplicationEngine", "replicateFiles: mTransferFileSession " + mTransferFileSession);
			boolean isSent = sendAnnounceFiles(array);
			log.info("JioReplicationEngine", "replicateFiles: DONE after " + (System.nanoTime() - start) + " nanosecs");
			if (!isSent) {
				return filePaths;
			}
		}
		return null;
	}

	private JSONArray buildFileAnnouncement(ArrayList<String> filePaths) {
		JSONArray array = new JSONArray();
		// Each entry is {media.filepath: absolute path, media.size: length in bytes}; an empty
		// input gives an empty array, which is still announced.
		for (String filePath : filePaths) {
			File file = new File(filePath);
			if (file.exists() && file.canRead()) {
				try {
					JSONObject jsonFile = new JSONObject();
					jsonFile.put("media.filepath", file.getAbsolutePath());
					jsonFile.put("media.size", file.length());
					array.put(jsonFile);
				} catch (JSONException e) {
					log.error("JioReplicationEngine", "replicateFiles: can't announce " + filePath + ": " + e.toString());
				}
			} else {
				log.error("JioReplicationEngine", "replicateFiles: can't announce " + filePath + " ... it " + (file.exists() ? "is unreadable" : "doesn't exist"));
			}
		}
		return array;
	}

	private boolean sendAnnounceFiles(JSONArray array) {
		log.info("JioReplicationEngine", "sendAnnounceFiles: " + array);
		try {
			// Wrapped as a request whose one argument is the array, typed JSON_ARRAY; a
			// JSONException here returns false like a failed send. Relies on replicateFiles having
			// checked mPeerConnection.
			JSONObject object = createRequest("announceFiles", new String[]{"JSON_ARRAY"}, new Object[]{array});
			log.debug("JioReplicationEngine", "replicateFiles: sendJSON for " + object.getString("methodName"));
			return mPeerConnection.trySend(object);
		} catch (JSONException e) {
			log.error("JioReplicationEngine", "replicateFiles: problem .. " + e.toString());
		}
		return false;
	}

    public File processFile(String filePath, byte[] salt, long trailingSize, int legacy) {
		// Without a delegate nothing is processed and null is returned.
		return mDelegate != null ? mDelegate.processFile(filePath, salt, trailingSize, legacy) : null;
	}

	public void connectWithDevice(PeerDevice device) {
		
		// The missing-device and missing-connection cases only log; nothing is queued for later.
		if (device == null) {
			log.error("JioReplicationEngine", "connectWithDevice ... CANNOT CONNECT WITH NULL PEER DEVICE");
		} else if (mPeerConnection == null) {
			log.error("JioReplicationEngine", "connectWithDevice ... NO PEER CONNECTION INSTANCE AVAILABLE");
		} else {
			mPeerConnection.connectWithDevice(device);
		}
	}

	public void sendTransferBegin(String jsonsMessage) {
		
		if (mPeerConnection != null) {
			log.info("JioReplicationEngine", "sendTransferBegin: mPeerConnection " + mPeerConnection);
			try {
				// The message string is parsed first; invalid JSON is logged with the raw text and
				// nothing is sent.
				JSONObject object = createRequest("transferManifest", new String[]{"JSON_OBJECT"}, new Object[]{new JSONObject(jsonsMessage)});
				mPeerConnection.trySend(object);
			} catch (JSONException e) {
				log.error("JioReplicationEngine", "sendTransferBegin: PROBLEM " + e.toString());
				log.error("JioReplicationEngine", "sendTransferBegin: " + jsonsMessage);
			}
		}
	}

	/**
	 * A null listener is ignored. Use unsetDeviceDiscoveryListener to remove one.
	 */
	public void setDeviceDiscoveryListener(Marker listener) {
		if (listener != null) {
			mDeviceDiscoveryListener = listener;
		}
	}

	public void unsetDeviceDiscoveryListener(Marker listener) {
		// Compared by identity, so only the current listener can remove itself.
		if (listener == mDeviceDiscoveryListener) {
			mDeviceDiscoveryListener = null;
		}
	}

	@Override
	public void didReceiveTransferComplete() {
		if (mPeerConnection != null) {
			// The VOID endTransfer reply goes out before the delegate is told.
			mPeerConnection.trySend(createVoidResponse("endTransfer"));
		}
		if (mDelegate != null) {
			mDelegate.onTransferComplete();
		}
	}

	@Override
	public void didReceiveTransferCompleteConfirmed() {
		if (mDelegate != null) {
			mDelegate.onTransferCompleteConfirmed();
		}
	}

	@Override
	public void didReceiveFileConfirmation(String filePath, long fileSize) {
		if (mDelegate != null) {
			mDelegate.onFileConfirmed(filePath, fileSize);
		}
	}

	@Override
	public void onFileStart(String fileId, long received, long total) {
		if (mDelegate != null) {
			mDelegate.onFileStart(fileId, received, total);
		}
	}

	@Override
	public void onFileProgress(String fileId, long transferred, long total) {
		if (mDelegate != null) {
			mDelegate.onFileProgress(fileId, transferred, total);
		}
	}

	@Override
	public void didReceivePrepareToReceive(String message) {
		log.info("JioReplicationEngine", "didReceivePrepareToReceive:" + message + ", mDelegate=" + mDelegate);
		JSONObject data;
		try {
			data = new JSONObject(message);
			int dataType = data.getInt("data.type");
			log.debug("JioReplicationEngine", "didReceivePrepareToReceive: dataType " + dataType);
			switch (dataType) {
				// Only data.type 101 is handled, turned into a TransferProgress for
				// onPrepareToReceive; any other value is logged. A missing data.type or malformed
				// message ends in the stack trace below with nothing delivered.
				case 101:
					TransferProgress progress = new TransferProgress(data);
					if (mDelegate != null) {
						mDelegate.onPrepareToReceive(progress);
					}
					break;
				default:
					log.error("JioReplicationEngine", "didReceivePrepareToReceive(" + message + ") unknown data type");
					break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void didReceiveShowScreen(int screen) {
		if (mDelegate != null) {
			// Without a delegate the screen event is dropped and no ShowScreen reply is sent.
			mDelegate.onShowScreen(screen);
			if (mPeerConnection != null) {
				JSONObject object = createVoidResponse("ShowScreen");
				mPeerConnection.trySend(object);
			}
		}
	}

	@Override
	public void didReceiveAnnounceFiles(JSONArray array) {
		// A new announcement is ignored, with no reply, while the current session still has files
		// left; a finished session is replaced.
		if (mTransferFileSession != null) {
			if (!mTransferFileSession.isComplete()) {
				log.info("JioReplicationEngine", "didReceiveAnnounceFiles: existing transfer session is not complete .. " + mTransferFileSession);
				return;
			}
			mTransferFileSession = null;
		}
		// This is the only reset of the cancel flag, so a cancelled transfer does not block the
		// next announcement.
		mIsCancelledFlag.set(false);
		mTransferFileSession = new TransferFileSession(array, mPeerConnection.isFileResumeSupported());
		log.info("JioReplicationEngine", "didReceiveAnnounceFiles: new transfer session " + mTransferFileSession);
		// Starts the chain: requestNextFile either requests the first file or, if the session
		// already holds it, completes it at once.
		requestNextFile();
		log.info("JioReplicationEngine", "didReceiveAnnounceFiles: first file requested");
	}

	@Override
	public void didReceiveObject(JSONObject data) throws JSONException {
		// getInt throws when data.type is missing, so neither dispatch nor the sendObject reply
		// happens. With data.array each element is dispatched under the same outer type, e.g. type
		// 3 with two entries gives two ContactObjects.
		int dataType = data.getInt("data.type");
		if (data.has("data.array")) {
			dispatchArray(dataType, data);
		} else {
			dispatchObject(dataType, data);
		}
		
		if (mPeerConnection != null) {
			// Sent only after all dispatching succeeded; an element that fails to parse mid-array
			// leaves the earlier ones delivered and no reply sent.
			mPeerConnection.trySend(createVoidResponse("sendObject"));
		}
	}

	private void dispatchArray(int dataType, JSONObject data) throws JSONException {
		JSONArray array = data.getJSONArray("data.array");
		int count = array.length();
		for (int i = 0; i < count; i++) {
			JSONObject object = array.getJSONObject(i);
			dispatchObject(dataType, object);
		}
	}

	private void dispatchObject(int dataType, JSONObject data) {
		JioTransferObject object = null;
		// Types are matched exactly: 1 to 14, 20 and 30 have classes, and any other value leaves
		// object null.
		switch (dataType) {
			case 1:			object = new JsonItem(data); break;
			case 2:
				object = new GroupObject(data);
				break;
			case 3:			object = new ContactObject(data); break;
			case 4:			object = new RingtoneObject(data); break;
			case 5:			object = new DeviceDescriptor(data); break;
			case 6:			object = new EventObject(data); break;
			case 7:			object = new FileObject(data); break;
			case 8:			object = new MessageObject(data); break;
			case 9:			object = new CallLogObject(data); break;
			case 10:
				object = new WifiSettings(data);
				break;
			case 11:
				object = new AppObject(data);
				break;
			case 12:
				object = new AudioObject(data);
				break;
			case 13: {
				object = new PhotoInfo(data);
				break;
			}
			case 14:
				object = new VideoObject(data);
				break;
			case 30:
				object = new PlaylistObject(data);
				break;
			case 20:
				object = new AccountObject(data);
				break;
			default:
				break;
		}
		if (mDelegate != null) {
			mDelegate.onObjectReceived(object);
		}
	}

	/**
	 * Runs when a file finishes and also, through requestNextFile, for files the session already
	 * holds locally. Expects mTransferFileSession to be set. Each consecutive locally held file
	 * adds one level of nesting: onFileComplete, handleCompletedFile, requestNextFile, onFileComplete
	 * again.
	 */
	@Override
	public void onFileComplete(String fileId, long fileSize) {
		
		if (mIsCancelledFlag.get()) {
			log.error("JioReplicationEngine", "onFileComplete: " + this + " .. ID:" + fileId + ", size " + fileSize + ", IGNORING FILE .. TRANSFER WAS CANCELLED");
		} else {
			log.debug("JioReplicationEngine", "onFileComplete: ID:" + fileId + " .. mTransferFileSession: " + mTransferFileSession);
			// The session maps the id back to the source path, or returns null when it has no
			// record of that id.
			String srcFilePath = mTransferFileSession.onFileComplete(fileId, fileSize);
			if (srcFilePath != null) {
				handleCompletedFile(srcFilePath, fileSize);
				log.info("JioReplicationEngine", "onFileComplete: ID:" + fileId + " .. srcFilePath: " + srcFilePath);
			} else {
				log.error("JioReplicationEngine", "onFileComplete: NO RECORD OF THIS FILE TRANSFERRING .. ID:" + fileId);
			}
		}
	}
	
	/**
	 * The result is whatever sendSyncJson returns for the wrapped request, or false with no
	 * connection.
	 */
	public boolean sendJson(JSONObject data) {
		
		// Same wrapper as sendMessage: methodName sendObject with one JSON_OBJECT argument;
		// didReceiveObject answers such a request with a VOID sendObject reply.
		JSONObject request = createRequest("sendObject", new String[] { "JSON_OBJECT" }, new Object[] { data });
		return (mPeerConnection != null) ? mPeerConnection.sendSyncJson(request) : false;
	}

	public boolean sendMessage(JioTransferObject message) {
		
		// message.getJson() is called before anything else, so a null message throws
		// NullPointerException even without a connection.
		JSONObject request = createRequest("sendObject", new String[] { "JSON_OBJECT" }, new Object[] { message.getJson() });
		return (mPeerConnection != null) ? mPeerConnection.sendSyncJson(request) : false;
	}

	/**
	 * Order: confirm to the sender, ask for the next file, then hand this file to the delegate.
	 * requestFile runs as a ThreadManager task, so the next download can start while processFile
	 * works; files already held locally recurse through onFileComplete and are processed before
	 * this one.
	 */
	private void handleCompletedFile(String srcFilePath, long fileSize) {
		log.info("JioReplicationEngine", "handleCompletedFile: " + srcFilePath + ", " + fileSize + ", cancelled? " + mIsCancelledFlag.get());
		boolean isFileRequested = false;
		if (!mIsCancelledFlag.get()) {
			sendFileConfirmation(srcFilePath, fileSize);
			log.debug("JioReplicationEngine", "handleCompletedFile: " + srcFilePath + ", confirmation sent to sender");
			log.debug("JioReplicationEngine", "handleCompletedFile: " + srcFilePath + ", mTransferFileSession " + mTransferFileSession.describe());
			isFileRequested = requestNextFile();
			log.debug("JioReplicationEngine", "handleCompletedFile: " + srcFilePath + " request for next file made? " + isFileRequested);
		}
		// Processed even if a cancel arrived after onFileComplete checked the flag; salt is null
		// and legacy is 0.
		File localFile = processFile(srcFilePath, null, fileSize, 0);
		if (localFile != null) {
			log.debug("JioReplicationEngine", "handleCompletedFile: " + srcFilePath + ", received file processed locally .. localFile=" + localFile.getAbsolutePath());
		} else {
			log.debug("JioReplicationEngine", "handleCompletedFile: " + srcFilePath + ", received file NOT processed");
		}
		// The flag is read again because a cancel may arrive during processFile. After the last of
		// three files, nextFile is null, isFileRequested stays false and, if the session is
		// complete, endTransfer goes out; in a chain of locally held files only the innermost call
		// sees no next file, so it is sent once.
		if (!isFileRequested && !mIsCancelledFlag.get()) {
			if (mTransferFileSession.isComplete()) {
				sendTransferComplete();
			}
		}
	}

	/**
	 * Returns true whenever a next file exists, even one already complete and handled
	 * synchronously through onFileComplete. Returns false only when the session has nothing left.
	 */
	private boolean requestNextFile() {
		TransferFile nextFile = mTransferFileSession.nextFile();
		log.debug("JioReplicationEngine", "requestNextFile: " + nextFile);
		if (nextFile != null) {
			if (nextFile.isComplete()) {
				log.debug("JioReplicationEngine", "requestNextFile: ID:" + nextFile.getUniqueId() + " held locally .. " + nextFile.getAbsolutePath());
				onFileComplete(nextFile.getUniqueId(), nextFile.getExpectedSize());
			} else {
				// The relative path names the file on the sender, getAbsolutePath2 is passed on as
				// destFilePath, and getLength is sent as the resume offset.
				requestFile(nextFile.getUniqueId(), nextFile.getRelativePath(), nextFile.getExpectedSize(), nextFile.getAbsolutePath2(), nextFile.getLength());
				log.debug("JioReplicationEngine", "requestNextFile: ID:" + nextFile.getUniqueId() + " requested? ");
			}
		}
		return (nextFile != null);
	}

	/**
	 * The request is built and handed off in a ThreadManager task, so the caller returns at once.
	 * The connection is copied to a local so the null check and the call use the same reference;
	 * if the transport was stopped first, the request is dropped.
	 */
	private void requestFile(final String fileId, final String srcFilePath, final long size, final String destFilePath, final long downloadedSize) {
		log.info("JioReplicationEngine", "requestFile: file id " + fileId + ", src file path " + srcFilePath + ", src file size " + size + ", download path " + destFilePath + ", download file size " + downloadedSize);
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// buildRequest stores the second argument under requestedFileOffset: 4096 bytes
				// already downloaded asks the sender to start at offset 4096, and 0 asks for a
				// fresh file.
				JSONObject data = createRequest("requestFile", new String[] { "STRING", "LONG" }, new Object[] { srcFilePath, downloadedSize });
				final TransferCallbacks connection = mPeerConnection;
				if (connection != null) {
					connection.requestFile(fileId, destFilePath, size, data);
				}
			}
		};
		ThreadManager.getInstance().execute(runnable, "REQUEST FILE " + srcFilePath);
	}

	private void sendFileConfirmation(String filePath, long fileSize) {
		log.info("JioReplicationEngine", "sendFileConfirmation: " + filePath + ", " + fileSize);
		JSONObject object = new JSONObject();
		try {
			// Uses the same keys as a buildFileAnnouncement entry.
			object.put("media.filepath", filePath);
			object.put("media.size", fileSize);
		} catch (JSONException e) {
			log.error("JioReplicationEngine", "sendFileConfirmation: " + e.toString());
			log.error("JioReplicationEngine", "sendFileConfirmation: srcFilePath " + filePath);
			log.error("JioReplicationEngine", "sendFileConfirmation: fileSize " + fileSize);
		}
		JSONObject data = createRequest("heavyDataFileReceived", new String[] { "JSON_OBJECT" }, new Object[] { object });
		mPeerConnection.trySend(data);
	}

	private Notification createDefaultNotification(Bundle extras) {
		log.info("JioReplicationEngine", "createDefaultNotification: " + extras);
		// Used only when the bind extras carried no notification; the result becomes mNotification
		// for foreground and for each manager.
		JioNotificationManager manager = new JioNotificationManager(this);
		manager.showTransferNotification(null, extras, -1);
		return manager.getTransferNotification();
	}

	/**
	 * Replaces mPeerConnection without stopping the old one; useWifiDirectManager does that before
	 * calling here. As in useUsbManager, a parked UI handler moves to the new manager.
	 */
	private void createWifiDirectManager(int groupMode) {
		sLocalDevice.setTransportType("wifidirect");
		mPeerConnection = new JioWifiDirectManager(this, this, groupMode);
		mPeerConnection.setNotification(3, mNotification);
		boolean isStartingUp = mPeerConnection.startPeerConnectionService();
		log.debug("JioReplicationEngine", "useWifiDirectManager: starting? " + isStartingUp);
		log.debug("JioReplicationEngine", "useWifiDirectManager: UI Handler " + ((mUiHandler != null) ? mUiHandler : "<THERE IS NO EXISTING UI HANDLER>"));
		if (mUiHandler != null) {
			mPeerConnection.setUiHandler(mUiHandler);
			mUiHandler = null;
		}
	}

	public static String generateDeviceName(boolean refreshSession, int mode) {
		// nextInt(9000) gives 0 to 8999, so the suffix is always four digits, from 1000 to 9999.
		int suffix = new Random().nextInt(9000) + 1000;
		// Checks run in order: JioPhone, then mode 2 for web share, then the SHARESNW name.
		// refreshSession only affects the last case, where a fresh session id replaces the uuid
		// before formatting, and the random suffix is used only by the first two.
		if (DeviceUtils.isJioPhone()) {
			return "JS-JioPhone-" + String.valueOf(suffix);
		}
		if (mode == 2) {
			return "JS-WebShare-" + String.valueOf(suffix);
		}
		if (refreshSession) {
			sLocalDevice.setUuid(JioSwitchApplication.generateSessionId());
		}
		return String.format("SHARESNW - %s", sLocalDevice.getUuid());
	}

	/**
	 * The hotspot name for an Android peer, which reads it back with
	 * JioSwitchApplication.getWifiSsidInfo and parseTrailingDigit: "JSA-", then TextCodec's
	 * encoding of "name (picture index)".
	 */
	public static String getAndroidHotspotName(boolean refreshSession) {
		// Mode 1 skips the web share branch, though a JioPhone still gets its JS-JioPhone name
		// before encoding.
		return "JSA-" + TextCodec.encode(generateDeviceName(refreshSession, 1) + " (" + sLocalDevice.resolveIconIndex(false) + ")");
	}

	/**
	 * The same device name with no JSA- prefix and no encoding.
	 */
	public static String getIosHotspotName(boolean refreshSession) {
		return generateDeviceName(refreshSession, 1);
	}

	/**
	 * The web share's network name, e.g. "JS-" + the device name.
	 */
	public static String buildDisplayName(boolean appendJS, String deviceName) {
		return appendJS ? "JS-" + deviceName : deviceName;
	}

	public static JSONObject createSimpleRequest(String name) {
		// No arguments and no device, e.g. endTransfer gives {methodName: endTransfer,
		// methodArguments: []}.
		return buildRequest(name, null, null, null);
	}

	public static JSONObject createRequest(String name, String[] valueTypes, Object[] valueData) {
		return buildRequest(name, valueTypes, valueData, null);
	}

	/**
	 * Only the first two type/value pairs are read, and valueData needs at least as many entries
	 * as the types used. With local null, org.json's put leaves fromDevice out. A JSONException is
	 * logged and the partly filled object is still returned.
	 */
	private static JSONObject buildRequest(String name, String[] valueTypes, Object[] valueData, JSONObject local) {
		JSONObject metadata = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			if (valueTypes != null) {
				if (valueTypes.length > 0) {
					JSONObject typeObject0 = new JSONObject();
					typeObject0.put("methodArgumentType", valueTypes[0]);
					typeObject0.put("methodArgumentValue", valueData[0]);
					array.put(typeObject0);
				}
				if (valueTypes.length > 1) {
					JSONObject typeObject1 = new JSONObject();
					typeObject1.put("methodArgumentType", valueTypes[1]);
					typeObject1.put("requestedFileOffset", valueData[1]);
					array.put(typeObject1);
				}
			}
			metadata.put("methodName", name);
			metadata.put("methodArguments", array);
			metadata.put("fromDevice", local);
		} catch (JSONException e) {
			log.error("JioReplicationEngine", "createRequest: PROBLEM .. " + e.toString());
		}
		return metadata;
	}

	/**
	 * e.g. "sendObject" gives methodName sendObject and methodReturn [{methodReturnType: VOID,
	 * methodReturnValue: VOID}], with no fromDevice key.
	 */
	private JSONObject createVoidResponse(String name) {
		return createResponse(name, "VOID", "VOID", null);
	}

	private JSONObject createVoidResponse(String name, JSONObject fromDevice) {
		return createResponse(name, "VOID", "VOID", fromDevice);
	}

	/**
	 * Builds the reply shape, with "methodReturn" holding one {type, value} entry instead of
	 * "methodArguments". Both createVoidResponse methods use this shape.
	 */
	private JSONObject createResponse(String name, String type, Object value, JSONObject fromDevice) {
		JSONObject object = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("methodReturnType", type);
			jsonObject.put("methodReturnValue", value);
			JSONArray array = new JSONArray();
			array.put(jsonObject);
			object.put("methodName", name);
			object.put("methodReturn", array);
			object.put("fromDevice", fromDevice);
		} catch (JSONException e) {
			log.error("JioReplicationEngine", "createResponse: problem " + e.toString());
		}
		return object;
	}
}
