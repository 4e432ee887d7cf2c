/*
 * Keeps the shared transfer setup for the peer transfer screens. It holds static maps of per-type
 * data managers and DataClassInfo entries plus a selection BitSet, and keeps them in step as class
 * definitions, permissions, the peer's setup and skip lists and progress counts arrive.
 * saveTransferState writes a snapshot, and initSenderStateFromFile restores a sender snapshot for
 * resuming. Logging goes through a bound TransferLogService; counts and a skip comment that arrive
 * before binding are held in static fields until finaliseTransferLog flushes them. It also
 * switches the default SMS app for message transfer and back, routes connection messages, and
 * formats progress.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Telephony;
import android.util.SparseIntArray;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zenlerio.jio.jiocore.JioClassDefinitions;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.ClientListener;
import com.zenlerio.jio.jiocore.media.AccountTransferTask;
import com.zenlerio.jio.jiocore.media.AppManager;
import com.zenlerio.jio.jiocore.media.CalendarManager;
import com.zenlerio.jio.jiocore.media.CallLogManager;
import com.zenlerio.jio.jiocore.media.ContactsTransfer;
import com.zenlerio.jio.jiocore.media.DataManager;
import com.zenlerio.jio.jiocore.media.JioMediaManager;
import com.zenlerio.jio.jiocore.media.JioAudioManager;
import com.zenlerio.jio.jiocore.media.JioFileManager;
import com.zenlerio.jio.jiocore.media.MessageTransfer;
import com.zenlerio.jio.jiocore.media.PhotoTransferManager;
import com.zenlerio.jio.jiocore.media.ReminderTransferManager;
import com.zenlerio.jio.jiocore.media.TransferCallback;
import com.zenlerio.jio.jiocore.media.VideoManager;
import com.zenlerio.jio.jiocore.media.WifiSettingsTransfer;
import com.zenlerio.jio.jiocore.model.AppDescription;
import com.zenlerio.jio.jiocore.model.ClassDataObject;
import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.model.AudioItem;
import com.zenlerio.jio.jiocore.model.MediaItem;
import com.zenlerio.jio.jiocore.model.TrackItem;
import com.zenlerio.jio.jiocore.model.TransferProgress;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.JioNotificationManager;
import com.zenlerio.jio.jiocore.support.JsonUtils;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.model.DataClassInfo;
import com.zenlerio.jio.jioswitch.ui.elements.DataClassCheckBox;
import com.zenlerio.jio.jioswitch.ui.fragments.AlertDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.CancelTransferDialogFragment;
import com.zenlerio.jio.jioswitch.utils.BoxNetworkController;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;
import com.zenlerio.jio.jioswitch.utils.TransferLogService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract activity that the transfer screens extend. Transfer and client callbacks get empty
 * defaults and alert clicks a no-op, so a subclass overrides only the events it handles.
 */
public abstract class BasePeerTransferActivity extends JioBaseActivity implements TransferCallback, ClientListener, AlertDialogFragment.OnAlertButtonListener {
	private static final FileLogger LOG = FileLogger.getInstance();
	/**
	 * Per-type transfer descriptions keyed by data type, in class-definition order. They are
	 * static, so every transfer screen and the saved state work on one map. initTransferState
	 * refills the map in place, and restoring state from file replaces it outright.
	 */
	public static LinkedHashMap<Integer, DataClassInfo> dataClasses;
	
	
	/**
	 * Callbacks for the TransferLogService binding, created in either constructor.
	 * bindToTransferLogService and unbindFromTransferLogService pass this same object, as
	 * bindService and unbindService require.
	 */
	private ServiceConnection loggingConnection;
	
	/**
	 * Stores the local Data Managers, used for data transfer.
	 */
	public static LinkedHashMap<Integer, DataManager> transferManagers;
	
	/**
	 * One bit per data type, set when that type takes part in the transfer, and getDataClassList
	 * filters on it. clearTransferState clears the object in place, so every holder of the
	 * reference sees the cleared bits.
	 */
	public static BitSet selectedManagers;
	/**
	 * Null until updateNotTransferringLocalDataClasses builds a skip comment while no log binding
	 * exists; createTransferLogArray resets it to null for a new transfer.
	 */
	public static String skippedComment;
	protected TransferLogService transferLogService;
	/**
	 * Sums of the items and bytes of ready classes. updateSelectedSupportedLocalDataClasses
	 * rebuilds them from zero, and addTotalItems and addTotalBytes grow them.
	 */
	protected long totalBytesToTransfer = 0L;
	protected int totalItemsToTransfer = 0;
	/**
	 * Peer device for the log; if it is still null when finaliseTransferLog runs, it is taken from
	 * JioClassDefinitions.
	 */
	protected PeerDevice remoteDevice;
	protected boolean transferFinished = false;
	protected boolean cancelledTransfer;
	protected long startTimeMillis;
	protected long endTimeMillis;
	/**
	 * Set while the default SMS dialog is open so onDefaultAppCheckFailed starts that dialog only
	 * once; onActivityResult clears it.
	 */
	protected boolean checkingDefaultMessagingApp = false;
	/**
	 * The default SMS package found before this app asked to become the default. Static, so the
	 * screens after the transfer screen can hand the role back.
	 */
	protected static String defaultSmsApp;
	public TextFormatter deviceMonitor;
	/**
	 * True only from onServiceConnected until onServiceDisconnected or unbinding. Every log call
	 * checks it, because transferLogService stays null until the binding completes.
	 */
	protected boolean transferLogServiceConnected = false;
	/**
	 * Remembers a startLogging call made before the binding existed, so that onServiceConnected
	 * can start logging then.
	 */
	private boolean loggingRequested = false;
	/**
	 * When true, removeProcessedData resets the sent counters after shrinking a class to its
	 * remaining work.
	 */
	public boolean clearCountsOnRemove = false;
	/**
	 * Expected item counts per data type, held while the log service is unbound.
	 * createTransferLogArray creates the array, so it must run before
	 * updateTotalsExpectedLocalDataClasses or updateNotTransferringLocalDataClasses stores counts
	 * here.
	 */
	public static SparseIntArray expectedCounts=null;
	/**
	 * Counts of skipped classes that were partly sent, held the same way and flushed together with
	 * expectedCounts.
	 */
	public static SparseIntArray skippedCounts=null;
	protected int batchCount;
    protected int batchSize;

	static {
		SimpleDateFormat.getTimeInstance(3);
	}

	/**
	 * Routes connection messages to the activity. The activity is held through a WeakReference so
	 * a queued message does not keep a destroyed screen alive; once the activity is collected,
	 * messages are dropped.
	 */
	private static class UiHandler extends Handler {
		private final WeakReference<BasePeerTransferActivity> activityRef;
		
		UiHandler(BasePeerTransferActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			BasePeerTransferActivity activity = this.activityRef.get();
			if (activity == null) {
				return;
			}
			
			// Only codes 22, 23 and 29 reach the activity. Codes 26, 27 and 28 are only logged,
			// and any other code is logged as ignored.
			switch (msg.what) {
			case 22:
				LOG.error("PeerConnectionHandler", "connection status");
				
				activity.updatePeerConnectionStatus(msg.getData());
				break;
			case 23:
				LOG.error("PeerConnectionHandler", "devices reconnected");
				activity.onConfirmedConnection(msg.getData());
				break;
			case 26:
				LOG.error("PeerConnectionHandler", "device updated");
				break;
			case 27:
				LOG.error("PeerConnectionHandler", "peer list updated");
				break;
			case 28:
				LOG.error("PeerConnectionHandler", "group details");
				break;
			case 29:
				LOG.error("PeerConnectionHandler", "devices reconnecting");
				activity.showConnectionWaitToast();
				break;
			default:
				LOG.error("PeerConnectionHandler", "ignore message on UIHandler " + msg.what);
				break;
			}
		}
	}
	
	/**
	 * Built with Handler's no-argument constructor, so it delivers messages on the looper of the
	 * thread that creates the activity.
	 */
	protected final Handler uiHandler = new UiHandler(this);

	/**
	 * Constructor with the fixed log tag. Its binding callbacks behave the same as those of the
	 * tagged constructor below.
	 */
	public BasePeerTransferActivity() {
		super("JioBasePeerTransferActivity");
		this.loggingConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				LOG.debug(BasePeerTransferActivity.this.logTag, "JioBasePeerTransferActivity: onServiceConnected(" + name + ") binder: " + binder);
				// A null binder returns early, so the connected flag stays false and no log call
				// uses the service.
				if (binder == null) {
					return;
				}
				
				// The cast holds only for the binder that TransferLogService returns to the local
				// bind made by bindToTransferLogService.
				TransferLogService.TransferLogBinder serviceBinder =  (TransferLogService.TransferLogBinder)binder;

				BasePeerTransferActivity.this.transferLogService = serviceBinder.getService();
				LOG.debug(BasePeerTransferActivity.this.logTag, "JioBasePeerTransferActivity: onServiceConnected(" + name + ") mTransferLogService=" + BasePeerTransferActivity.this.transferLogService);
				// A startLogging call that came before the binding is replayed here once, and then
				// the request flag is cleared.
				if (BasePeerTransferActivity.this.loggingRequested) {
					LOG.debug(BasePeerTransferActivity.this.logTag, "JioBasePeerTransferActivity: request to start logging had been received, start now");
					BasePeerTransferActivity.this.transferLogService.startLogging();
					BasePeerTransferActivity.this.loggingRequested = false;
				}
				// The flag is set before the subclass hook runs, so
				// handleTransferLogServiceConnection can already log through the service.
				BasePeerTransferActivity.this.transferLogServiceConnected = true;
				BasePeerTransferActivity.this.handleTransferLogServiceConnection();
				LOG.debug(BasePeerTransferActivity.this.logTag, "JioBasePeerTransferActivity: onServiceConnected(" + name + ") mTransferLogService=" + BasePeerTransferActivity.this.transferLogService + ", mTransferLogServiceConnected? " + BasePeerTransferActivity.this.transferLogServiceConnected);
			}
		
			@Override
			public void onServiceDisconnected(ComponentName name) {
				LOG.debug(BasePeerTransferActivity.this.logTag, "JioBasePeerTransferActivity: onServiceDisconnected(" + name + ")");
				// Dropping the service reference as well as the flag makes later log calls skip
				// the service until a new connection arrives.
				BasePeerTransferActivity.this.transferLogServiceConnected = false;
				BasePeerTransferActivity.this.transferLogService = null;
				LOG.debug(BasePeerTransferActivity.this.logTag, "JioBasePeerTransferActivity: onServiceDisconnected(" + name + ") mTransferLogService: " + BasePeerTransferActivity.this.transferLogService + ", mTransferLogServiceConnected=" + BasePeerTransferActivity.this.transferLogServiceConnected);
			}
		};
	}
	
	/**
	 * Takes a log tag chosen by the subclass and installs the same binding callbacks as the
	 * default constructor.
	 */
	public BasePeerTransferActivity(String logTag) {
		super(logTag);
		this.loggingConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				LOG.debug(BasePeerTransferActivity.this.logTag, "JioBasePeerTransferActivity: onServiceConnected(" + name + ") binder: " + binder);
				if (binder == null) {
					return;
				}
				
				TransferLogService.TransferLogBinder serviceBinder =  (TransferLogService.TransferLogBinder)binder;

				BasePeerTransferActivity.this.transferLogService = serviceBinder.getService();
				LOG.debug(BasePeerTransferActivity.this.logTag, "JioBasePeerTransferActivity: onServiceConnected(" + name + ") mTransferLogService=" + BasePeerTransferActivity.this.transferLogService);
				if (BasePeerTransferActivity.this.loggingRequested) {
					LOG.debug(BasePeerTransferActivity.this.logTag, "JioBasePeerTransferActivity: request to start logging had been received, start now");
					BasePeerTransferActivity.this.transferLogService.startLogging();
					BasePeerTransferActivity.this.loggingRequested = false;
				}
				BasePeerTransferActivity.this.transferLogServiceConnected = true;
				BasePeerTransferActivity.this.handleTransferLogServiceConnection();
				LOG.debug(BasePeerTransferActivity.this.logTag, "JioBasePeerTransferActivity: onServiceConnected(" + name + ") mTransferLogService=" + BasePeerTransferActivity.this.transferLogService + ", mTransferLogServiceConnected? " + BasePeerTransferActivity.this.transferLogServiceConnected);
			}
		
			@Override
			public void onServiceDisconnected(ComponentName name) {
				LOG.debug(BasePeerTransferActivity.this.logTag, "JioBasePeerTransferActivity: onServiceDisconnected(" + name + ")");
				BasePeerTransferActivity.this.transferLogServiceConnected = false;
				BasePeerTransferActivity.this.transferLogService = null;
				LOG.debug(BasePeerTransferActivity.this.logTag, "JioBasePeerTransferActivity: onServiceDisconnected(" + name + ") mTransferLogService: " + BasePeerTransferActivity.this.transferLogService + ", mTransferLogServiceConnected=" + BasePeerTransferActivity.this.transferLogServiceConnected);
			}
		};
	}

	/**
	 * Reuses an existing map so that references held elsewhere see the cleared contents. The size
	 * hint matters only when the map is first created.
	 */
	private void initDataClassesArrayList(int sizeHint) {
		if (dataClasses == null) {
			dataClasses = new LinkedHashMap<Integer, DataClassInfo>(sizeHint);
		} else {
			dataClasses.clear();
		}
		LOG.debug(logTag, "JioBasePeerTransferActivity.initDataClassesArrayList: sDataClasses=" + dataClasses);
	}

	/**
	 * The manager map and the selection bits are created or cleared together, so both are non-null
	 * after this call.
	 */
	private void initDataManagerArrayList() {
		if (transferManagers == null) {
			transferManagers = new LinkedHashMap<Integer, DataManager>();
			selectedManagers = new BitSet();
		} else {
			transferManagers.clear();
			selectedManagers.clear();
		}
		LOG.debug(logTag, "JioBasePeerTransferActivity.initDataManagerArrayList: sTransferManagers=" + transferManagers);
		LOG.debug(logTag, "JioBasePeerTransferActivity.initDataManagerArrayList: sSelectedManagers=" + selectedManagers);
	}

	/**
	 * A class counts toward the transfer only when it is selected, permitted and enabled and has
	 * at least one item. For example, a selected, permitted and enabled class with count 0 is left
	 * out.
	 */
	protected boolean isDataClassReady(DataClassInfo dataClassInfo) {
		boolean selected = dataClassInfo.isSelected();
		boolean permitted = dataClassInfo.isPermitted();
		boolean supported = dataClassInfo.isEnabled();
		int count = dataClassInfo.getCount();

		return (selected && permitted && supported && (count > 0));
	}

	@SuppressLint("NewApi")
	private boolean isDefaultSmsApp() {
		String packageName = getPackageName();
		String defaultPackage = Telephony.Sms.getDefaultSmsPackage(this);
		return packageName.equals(defaultPackage);
	}

	/**
	 * The listener is set before enable so the connectivity answer is not missed. When the box
	 * link comes up, the log goes there through sendLogs(false); otherwise it falls back to
	 * sendLogs(true).
	 */
	private void sendReportsToBox() {
		LOG.debug(logTag, "sendReportsToBox");
		BoxNetworkController boxNetworkController = BoxNetworkController.getInstance();
		boxNetworkController.setListener(new BoxNetworkController.ConnectionListener() {
			@Override
			public void onConnectionChanged(boolean connected) {
				LOG.error(BasePeerTransferActivity.this.logTag, new StringBuilder().append("sendReportsToBox: connected? ").append(connected ? "YES" : "NO").toString());
				if (connected) {
					BasePeerTransferActivity.this.sendTransferLogToBox();
				} else {
					BasePeerTransferActivity.this.sendTransferLogToServer();
				}
			}
		});
		boxNetworkController.enable();
		LOG.debug(logTag, "sendReportsToBox enable requested?");
	}

	private void sendTransferLogToBox() {
		LOG.error(logTag, "sendTransferLogToBox: mTransferLogServiceConnected? " + transferLogServiceConnected);
		// Both senders do nothing without a live binding, so logs cannot be posted before
		// onServiceConnected has run.
		if (transferLogServiceConnected) {
			transferLogService.sendLogs(false);
		}
	}

	private void sendTransferLogToServer() {
		LOG.error(logTag, "sendTransferLogToServer: mTransferLogServiceConnected? " + transferLogServiceConnected);
		if (transferLogServiceConnected) {
			transferLogService.sendLogs(true);
		}
	}

	private void unbindFromTransferLogService() {
		LOG.debug(logTag, "JioBasePeerTransferActivity: unbindFromTransferLogService() mLoggingConnection: " + loggingConnection);
		// Unbinds only when the flag says the binding is live. The flag is cleared first, so log
		// calls made during teardown skip the service.
		if (transferLogServiceConnected) {
			transferLogServiceConnected = false;
			unbindService(loggingConnection);
		}
		LOG.debug(logTag, "JioBasePeerTransferActivity: unbindToTransferLogService DONE");
	}

	/**
	 * Builds the list that saveTransferState writes. Type 0 (logged as sending) stores the manager
	 * map, selection bits and class map at indexes 0, 1 and 2, the layout initSenderStateFromFile
	 * reads back. Type 1 (logged as receiving) stores each media manager's mappings at fixed
	 * indexes 0 to 11, with a null mapping saved as the string "EMPTY" so each index keeps its
	 * meaning. Any other type gives an empty list. The list holds the live objects themselves.
	 */
	private ArrayList<Object> freezeState(int transferType) {
		ArrayList<Object> state = new ArrayList<Object>(3);
		if (transferType == 0) {
			if (transferManagers != null) {
				LOG.debug(logTag, "JioBasePeerTransferActivity.freezeState SENDING");
				state.add(0, transferManagers);
				LOG.debug(logTag, "JioBasePeerTransferActivity.freezeState added TRANSFER_MANAGERS");
				state.add(1, selectedManagers);
				LOG.debug(logTag, "JioBasePeerTransferActivity.freezeState added SELECTED_MANAGERS");
				state.add(2, dataClasses);
				LOG.debug(logTag, "JioBasePeerTransferActivity.freezeState added DATA_CLASSES");
			}
		} else if (transferType == 1 && transferManagers != null) {
			LOG.debug(logTag, "JioBasePeerTransferActivity.freezeState RECEIVING");
			// The manager under key 12 is the JioAudioManager that createTransferManager builds.
			// It is the only manager whose audio-id and ringtone maps are saved as well as its
			// path mapping and unsupported files.
			DataManager dataManager = (JioAudioManager) transferManagers.get(Integer.valueOf(12));
			if (dataManager != null) {
				JioAudioManager audioManager = (JioAudioManager) dataManager;
				Object mapping = audioManager.audioIdMap;
				state.add(0, mapping == null ? "EMPTY" : mapping);
				LOG.debug(logTag, "JioBasePeerTransferActivity.freezeState added AUDIO_IO_MAPPING");
				mapping = audioManager.customRingtoneMap;
				state.add(1, mapping == null ? "EMPTY" : mapping);
				LOG.debug(logTag, "JioBasePeerTransferActivity.freezeState added RINGTONE_MAPPING");
				mapping = audioManager.filePathMapping;
				state.add(2, mapping == null ? "EMPTY" : mapping);
				LOG.debug(logTag, "JioBasePeerTransferActivity.freezeState added AUDIO_FILEPATH_MAPPING");
				mapping = audioManager.unsupportedFiles;
				state.add(3, mapping == null ? "EMPTY" : mapping);
				LOG.debug(logTag, "JioBasePeerTransferActivity.freezeState added AUDIO_NOT_SUPPORTED");
			}
			// The photo, video, app and document managers each add a path mapping and an
			// unsupported-file list, both read through JioMediaManager.
			dataManager = (PhotoTransferManager) transferManagers.get(Integer.valueOf(13));
			if (dataManager != null) {
				Object mapping = ((JioMediaManager) dataManager).filePathMapping;
				state.add(4, mapping == null ? "EMPTY" : mapping);
				LOG.debug(logTag, "JioBasePeerTransferActivity.freezeState added PHOTO_FILEPATH_MAPPING");
				mapping = ((JioMediaManager) dataManager).unsupportedFiles;
				state.add(5, mapping == null ? "EMPTY" : mapping);
				LOG.debug(logTag, "JioBasePeerTransferActivity.freezeState added PHOTO_NOT_SUPPORTED");
			}
			dataManager = (VideoManager) transferManagers.get(Integer.valueOf(14));
			if (dataManager != null) {
				Object mapping = ((JioMediaManager) dataManager).filePathMapping;
				state.add(6, mapping == null ? "EMPTY" : mapping);
				LOG.debug(logTag, "JioBasePeerTransferActivity.freezeState added VIDEO_FILEPATH_MAPPING");
				mapping = ((JioMediaManager) dataManager).unsupportedFiles;
				state.add(7, mapping == null ? "EMPTY" : mapping);
				LOG.debug(logTag, "JioBasePeerTransferActivity.freezeState added VIDEO_NOT_SUPPORTED");
			}
			dataManager = (AppManager) transferManagers.get(Integer.valueOf(11));
			if (dataManager != null) {
				Object mapping = ((JioMediaManager) dataManager).filePathMapping;
				state.add(8, mapping == null ? "EMPTY" : mapping);
				LOG.debug(logTag, "JioBasePeerTransferActivity.freezeState added APP_FILEPATH_MAPPING");
				mapping = ((JioMediaManager) dataManager).unsupportedFiles;
				state.add(9, mapping == null ? "EMPTY" : mapping);
				LOG.debug(logTag, "JioBasePeerTransferActivity.freezeState added APP_NOT_SUPPORTED");
			}
			dataManager = (JioFileManager) transferManagers.get(Integer.valueOf(7));
			if (dataManager != null) {
				Object mapping = ((JioMediaManager) dataManager).filePathMapping;
				state.add(10, mapping == null ? "EMPTY" : mapping);
				LOG.debug(logTag, "freezeState added DOCUMENT_FILEPATH_MAPPING");
				mapping = ((JioMediaManager) dataManager).unsupportedFiles;
				state.add(11, mapping == null ? "EMPTY" : mapping);
				LOG.debug(logTag, "freezeState added DOCUMENT_NOT_SUPPORTED");
			}
		}

		return state;
	}

	/**
	 * Used after request 10. On API level 19 it checks the actual default SMS package. From level
	 * 21 on it goes by the dialog result and is true when resultCode is not RESULT_OK (-1). Other
	 * levels give false.
	 */
	private boolean needsDefaultAppPrompt(int resultCode) {
		return Build.VERSION.SDK_INT == 19 && !isDefaultSmsApp() || Build.VERSION.SDK_INT >= 21 && resultCode != -1;
	}

	/**
	 * Used after request 11. On API level 19 it is true once this app is the default. From level
	 * 21 on it is true for any result other than RESULT_OK.
	 */
	private boolean isDefaultMessagingResult(int resultCode) {
		LOG.error(logTag, "setAsDefault: resultCode=" + resultCode);
		return Build.VERSION.SDK_INT == 19 && isDefaultSmsApp() || Build.VERSION.SDK_INT >= 21 && resultCode != -1;
	}

	@Override
	public void onPrepareToReceive(TransferProgress progress)
	{
		LOG.error(logTag, "JioBasePeerTransferActivity.didReceivePrepareToReceive: " + progress);
	}
	/**
	 * Hook called from onServiceConnected after the connected flag is set; this version only logs.
	 */
	protected void handleTransferLogServiceConnection() {
		LOG.debug(logTag, "handleTransferLogServiceConnection");
	}

	/**
	 * Restores a sender snapshot written by saveTransferState. It returns true only when index 0
	 * held a manager map. The selection bits and class map are restored separately when present,
	 * and each class is then re-synced from its manager's counters and current permissions.
	 */
	protected boolean initSenderStateFromFile() {
		LOG.debug(logTag, "JioBasePeerTransferActivity.initSenderStateFromFile: \"transfer_state.v2\"");
		ArrayList<Object> state = readTransferState();
		LOG.debug(logTag, "JioBasePeerTransferActivity.initSenderStateFromFile: \"transfer_state.v2\"=" + state);

		// With nothing readable there is nothing to restore, and the file and the resume flag are
		// left untouched.
		if (state == null) {
			return false;
		}

		// The saved state is used once: the file and resume flag are removed before restoring, so
		// a second call finds nothing.
		clearTransferState();
		Object tmpObj = state.size() <= 0 ? null : state.get(0);
		LOG.debug(logTag, "JioBasePeerTransferActivity.initSenderStateFromFile: 0=" + tmpObj);
		boolean couldRestoreState = false;
		if ((tmpObj != null) && (tmpObj instanceof LinkedHashMap)) {
			@SuppressWarnings("unchecked")
			LinkedHashMap<Integer, DataManager> tmpTransferManagers = (LinkedHashMap<Integer, DataManager>) tmpObj;
			transferManagers = tmpTransferManagers;
			couldRestoreState = true;
			// Each restored manager is registered with JioReplicationClient as a transfer
			// listener, as initTransferState does for new managers.
			for (DataManager manager : transferManagers.values()) {
				LOG.debug(logTag, "JioBasePeerTransferActivity.initSenderStateFromFile:  class type = " + manager.getDataType() + ", manager=" + manager.getName2());
				// The app manager (type 11) runs in light mode unless peerType is 1.
				if (manager.getDataType() == 11) {
					boolean forLightTransferOnly = (peerType != 1);
					((AppManager) manager).setTransferAsLight(forLightTransferOnly);
				}
				JioReplicationClient.getInstance().addTransferListener(manager);
			}
		}
		tmpObj = state.size() <= 1 ? null : state.get(1);
		LOG.debug(logTag, "JioBasePeerTransferActivity.initSenderStateFromFile: 1=" + tmpObj);
		if ((tmpObj != null) && (tmpObj instanceof BitSet)) {
			selectedManagers = (BitSet) tmpObj;
		}
		tmpObj = state.size() <= 2 ? null : state.get(2);

		if (tmpObj != null && tmpObj instanceof LinkedHashMap) {
			@SuppressWarnings("unchecked")
			LinkedHashMap<Integer, DataClassInfo> tmpDataClasses = (LinkedHashMap<Integer, DataClassInfo>) tmpObj;
			dataClasses = tmpDataClasses;
			LOG.debug(logTag, "JioBasePeerTransferActivity.initSenderStateFromFile: from file sDataClasses=" + dataClasses);
			// If index 0 was missing, this loop reads whatever transferManagers already held.
			for (DataClassInfo info : dataClasses.values()) {
				DataManager manager = transferManagers.get(info.getType());
				if (manager == null) {
					continue;
				}
				int dataClassCount = manager.itemsTotal;
				// A class is finished when it had items and all of them were sent. For example, 20
				// of 20 sets skip-count-check, while 0 of 0 does not.
				boolean isFinished =  ( dataClassCount > 0) && (manager.itemsTransferred == dataClassCount);
				boolean check = manager.arePermissionsGranted();
				// A class with items whose permissions were revoked since the save is deselected.
				if (!check && manager.itemsTotal>0) {
					info.setSelected(false);
				}
				if (!info.isSupported()&& manager.itemsTotal>0) {
					info.setSupported(true);
				}
				// An unselected class whose manager reports not available has its totals zeroed,
				// so it adds nothing to the counts copied below.
				if (!info.isSelected() &&!manager.isAvailable() ) {
					manager.itemsTotal=0;
					manager.bytesTotal=0;
				}
				// The info is then overwritten from the manager's counters, which makes the
				// manager the source of the counts shown.
				info.setPermitted(check);
				info.setSkipCountCheck(isFinished);
				LOG.debug(logTag, "JioBasePeerTransferActivity.initSenderStateFromFile: data class " + info.getType() + " is finished? " + isFinished);
				info.setBytesSent(manager.bytesTransferred);
				info.setBytes(manager.bytesTotal);
				LOG.debug(logTag, "JioBasePeerTransferActivity.initSenderStateFromFile: manager.mClassItemsTransferred=" + manager.itemsTransferred + ", manager.mClassItemsTotal=" + manager.itemsTotal);
				info.setItemsSent(manager.itemsTransferred);
				info.setCount(manager.itemsTotal);
			}
		}

		LOG.info(logTag, "JioBasePeerTransferActivity.initSenderStateFromFile: after sSelectedManagers=" + selectedManagers);
		LOG.info(logTag, "JioBasePeerTransferActivity.initSenderStateFromFile: after sDataClasses=" + dataClasses);
		return couldRestoreState;
	}
	
	/**
	 * Removes the resume preference, empties the shared selection bits in place and deletes the
	 * snapshot file; deleteFile returns false when there was no file.
	 */
	protected void clearTransferState() {
		LOG.debug(logTag, "clearTransferState: clear Resume state");
		JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.resume_possible");
		
		LOG.debug(logTag, "clearTransferState: clear sSelectedManagers " + selectedManagers);
		if (selectedManagers != null) {
			selectedManagers.clear();
		}
		LOG.debug(logTag, "clearTransferState: after clearing sSelectedManagers " + selectedManagers);
		boolean stateDeleted = deleteFile("transfer_state.v2");
		LOG.debug(logTag, "clearTransferState: transfer_state.v2 deleted? " + stateDeleted);
	}

	/**
	 * Starts fresh held counts and a cleared comment for a new transfer, but only when logging
	 * applies. Otherwise the earlier arrays, which may be null, are kept.
	 */
	void createTransferLogArray() {
		LOG.debug(logTag, "inside createTransferLogArray ");
		if (isTransferLoggingRequired()) {
			LOG.debug(logTag, "createTransferLogArray array created");
			skippedComment = null;
			expectedCounts = new SparseIntArray();
			skippedCounts = new SparseIntArray();
		}
	}

	protected boolean isTransferFinished() {
		return transferFinished;
	}

	/**
	 * Compares the items sent across all classes with the item count of supported and permitted
	 * classes. For example, counts 10 and 5 with 10 and 5 sent give 15 == 15. Selection is not
	 * checked, so a supported, permitted class left unselected still counts toward the total.
	 */
	protected boolean isTransferComplete() {
		int totalTransferred = getItemCountTotal();
		int totalItemToTransfer =  getTotalTransferCount();
		LOG.debug(logTag, "transferComplete? totalTransferred=" +
				totalTransferred + ", totalItemToTransfer=" + totalItemToTransfer +
				", mCheckingDefaultMessagingApp=" + checkingDefaultMessagingApp);
		return (totalTransferred == totalItemToTransfer);
	}

	/**
	 * Reads a stored preference, which defaults to false when it was never written.
	 */
	protected boolean isTransferInterrupted() {
		return JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.error.transfer_break", false);
	}

	/**
	 * Logging applies to every transfer of type 1 and to any transfer whose peerType is not 1.
	 */
	boolean isTransferLoggingRequired() {
		LOG.info(logTag, new StringBuilder().append("JioBasePeerTransferActivity.isTransferLoggingRequired? ").append(transferType == 1 || peerType != 1).toString());
		LOG.debug(logTag, "JioBasePeerTransferActivity.isTransferLoggingRequired: mTransferType=" + transferType);
		LOG.debug(logTag, "JioBasePeerTransferActivity.isTransferLoggingRequired: mPeerType=" + peerType);

		return (transferType == 1 || peerType != 1);
	}
	
	/**
	 * Once bound, flushes the held data into the log in this order: expected counts, then skipped
	 * counts (both through updateItemCounts), then the held skip comment, then the device pair.
	 * Without a binding, all held data stays as it is. The app is marked idle in both cases.
	 */
	protected void finaliseTransferLog() {
		LOG.info(logTag, "finaliseTransferLog: mTransferLogServiceConnected? " + transferLogServiceConnected);
		if (transferLogServiceConnected) {
			int i=0;
			if(expectedCounts != null && expectedCounts.size()>0) {
			for(i=0;i<expectedCounts.size();i++) {
				transferLogService.updateItemCounts(expectedCounts.keyAt(i),expectedCounts.valueAt(i));
			}
			}
			
			if(skippedCounts != null && skippedCounts.size()>0) {
				for(i=0;i<skippedCounts.size();i++) {
					transferLogService.updateItemCounts(skippedCounts.keyAt(i),skippedCounts.valueAt(i));
				}
			}
			if(skippedComment != null)
			{
				transferLogService.addComment(skippedComment);
			}
			JioClassDefinitions classDefinitions = JioClassDefinitions.getInstance();
			LOG.debug(logTag, "finaliseTransferLog: remote device " + remoteDevice);
			if (remoteDevice == null) {
				remoteDevice = classDefinitions.getRemotePeerDevice();
				LOG.debug(logTag, "finaliseTransferLog: from class defs .. remote device " + remoteDevice);
			}
			PeerDevice localDevice = new PeerDevice(classDefinitions.localDevice);
			LOG.debug(logTag, "finaliseTransferLog: local Device " + localDevice);
			// For type 1 the remote device is logged as the source and this device as the
			// destination; for other types the roles are swapped.
			if (transferType == 1) {
				logTransferDevices(remoteDevice, localDevice);
			} else {
				logTransferDevices(localDevice, remoteDevice);
			}
		}
		LOG.info(logTag, "finaliseTransferLog() done?");
		JioSwitchApplication.markAppIdle();
	}
	
	/**
	 * Adds both devices and then calls stopLogging(true), and only while bound.
	 */
	private void logTransferDevices(PeerDevice sourceDevice, PeerDevice destDevice) {
		LOG.debug(logTag, "finaliseTransferLog(" + sourceDevice + "," + destDevice + ")");
		if(transferLogServiceConnected) {
			transferLogService.addDevice(sourceDevice, "src", "sourceDevice");
			transferLogService.addDevice(destDevice, "dest", "destinationDevice");
			transferLogService.stopLogging(true);
		}
	}
	
	/**
	 * Sums the items sent over all classes, counting a null entry as zero; a null map gives 0.
	 */
	protected int getItemCountTotal() {
		long start = System.nanoTime();
		int totalItem = 0;
		if (dataClasses != null) {
			for (DataClassInfo info : dataClasses.values()) {
				totalItem = totalItem + (info == null ? 0 : info.getItemsSent());
			}
			LOG.info(logTag, "getItemCountTotal: " + totalItem + " after " + (System.nanoTime() - start) + " nanoSec");
		}
		return totalItem;
	}

	@SuppressWarnings("unchecked")
	protected ArrayList<Object> readTransferState() {
		return (ArrayList<Object>) retrieveObjFromFile("transfer_state.v2");
	}
	
	/**
	 * Rebuilds the totals from zero over every class and sets each class's selection bit from
	 * isDataClassReady. For example, ready classes with 10 and 5 items give 15 items. With null
	 * selection bits nothing is recomputed, and the old totals are only logged.
	 */
	protected void updateSelectedSupportedLocalDataClasses() {
		if(selectedManagers!=null) {
		totalItemsToTransfer = 0;
		totalBytesToTransfer = 0;
		for(DataClassInfo info : dataClasses.values()) {
			LOG.debug(logTag, "updateSelectedSupportedLocalDataClasses: info=" + info);
			int dataType = info.getType();
			if (this.isDataClassReady(info)) {
				totalItemsToTransfer = totalItemsToTransfer + info.getCount();
				totalBytesToTransfer = totalBytesToTransfer + info.getBytes();
				selectedManagers.set(dataType, true);
			} else {
				selectedManagers.set(dataType, false);
			}
		}
		}
		LOG.debug(logTag, "updateSelectedSupportedLocalDataClasses mTotalItemsToTransfer:" + totalItemsToTransfer);
		LOG.debug(logTag, "updateSelectedSupportedLocalDataClasses mTotalBytesToTransfer:" + totalBytesToTransfer);
	}
	
	/**
	 * Applies the peer's setup list. For each entry it sets the class's expected items and bytes
	 * on both the DataClassInfo and the manager, and records the item count in the log, or in
	 * expectedCounts until the log is bound. An entry whose JSON cannot be read is skipped, and
	 * the rest are still processed.
	 */
	protected boolean updateTotalsExpectedLocalDataClasses(TransferProgress progress) {
		boolean noData = false;
		JSONArray transferringArray = progress.getSetupKeyList();
		LOG.debug(logTag, "updateTotalsExpectedLocalDataClasses: transferring=" + transferringArray);
		int numDataClasses = transferringArray == null ? 0	: transferringArray.length();
		LOG.debug(logTag, "updateTotalsExpectedLocalDataClasses: there are " + numDataClasses	+ " data classes");
		for (int iItem = 0; iItem < numDataClasses; ++iItem) {
			try {
				JSONObject nextDataClassTransferObj = transferringArray.getJSONObject(iItem);
				int dataClassType = nextDataClassTransferObj.getInt("class.data.type");
				// the items already sent are not taken from the peer's report
				int dataClassItemProgress = 0;
				int dataClassItemCount = nextDataClassTransferObj.has("data.count") ? nextDataClassTransferObj.getInt("data.count") : 0;
				int dataClassItemTotal = dataClassItemProgress + dataClassItemCount;
				// Bytes already sent are added to the remaining bytes: data.bytes.sent 200 with
				// data.bytes 800 gives a byte total of 1000, while the item total is just
				// data.count.
				long dataClassBytesProgress = nextDataClassTransferObj.has("data.bytes.sent") ? nextDataClassTransferObj.getLong("data.bytes.sent") : 0;
				long dataClassBytesCount = nextDataClassTransferObj.has("data.bytes") ? nextDataClassTransferObj.getLong("data.bytes") : 0;
				long dataClassBytesTotal = dataClassBytesProgress + dataClassBytesCount;
				LOG.debug(logTag, "updateTotalsExpectedLocalDataClasses: data.items.sent=" + dataClassItemProgress + ", "
						+ "data.count" + "=" + dataClassItemCount	+ ", TOTAL="	+ dataClassItemTotal);
				noData = noData || (dataClassItemProgress != 0 && dataClassItemCount != 0);
				LOG.debug(logTag, "updateTotalsExpectedLocalDataClasses: data.bytes.sent="	+ dataClassBytesProgress + ", "
						+ "data.bytes" + "=" + dataClassBytesCount + ", TOTAL=" + dataClassBytesTotal);
				// Without a binding, the count goes to expectedCounts, which
				// createTransferLogArray must already have created.
				if (transferLogServiceConnected) {
					transferLogService.updateItemCounts(dataClassType, dataClassItemTotal);
				} else if (isTransferLoggingRequired()) {
					expectedCounts.put(dataClassType, dataClassItemTotal);
					LOG.error(logTag, "updateTotalsExpectedLocalDataClasses: NEED TO HOLD SOURCE DATA CLASSES UNTIL TRANSFER LOG SERVICE IS AVAILABLE");
				}
				updateDataClassInfo(dataClassType, dataClassItemProgress, dataClassItemTotal, dataClassBytesProgress, dataClassBytesTotal);
				updateTransferManager(dataClassType, dataClassItemProgress, dataClassItemTotal, dataClassBytesProgress, dataClassBytesTotal);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return noData;
	}

	/**
	 * Counts the items of supported and permitted classes whatever their selection. Any exception
	 * is logged and the partial sum returned, for example 0 when dataClasses is null.
	 */
	protected int getTotalTransferCount() {
		int n=0;
		try{
			for(DataClassInfo info : dataClasses.values()) {
				if(info.isSupported() && info.isPermitted()) {
					n+=info.getCount();
				}
			}
		}catch (Exception e) {LOG.error(logTag,"getTotalTransferCount: " +e.toString());}
		return n;
	}
	
	/**
	 * Chooses box or server upload from the app setting. Unlike sendTransferLog it does not check
	 * the binding itself, but both senders it reaches do.
	 */
	protected void gotoLogPostingScreen() {
		boolean requiresBox = JioSwitchApplication.isTransferLogToBox();
		LOG.error(logTag, "gotoLogPostingScreen: is report to box required? " + requiresBox);
		if (requiresBox) {
			sendReportsToBox();
		} else {
			sendTransferLogToServer();
		}
	}

	/**
	 * Asks the replication client to cancel and marks the app idle; the transfer log is not
	 * touched here.
	 */
	protected void signalSenderToCancel() {
		LOG.error(logTag, "JioBasePeerTransferActivity.signalSenderToCancel");
		JioReplicationClient.getInstance().cancelTransfer();
		LOG.error(logTag, "JioBasePeerTransferActivity.signalSenderToCancel done?");
		JioSwitchApplication.markAppIdle();
	}
	/**
	 * Builds a new ContactsTransfer and returns the result of exportContactsToVcf; an IOException
	 * reaches the caller.
	 */
	public int countContacts() throws IOException{
		ContactsTransfer contactsTransfer=new ContactsTransfer();
		return contactsTransfer.exportContactsToVcf();
		
	}
	/**
	 * The snapshot list is built on the calling thread and only the file write runs on a new
	 * thread. Because the list holds the live maps and managers, the file records them as they are
	 * at the time of writing.
	 */
	protected void saveTransferState() {
		final long startTime = System.nanoTime();
		LOG.error(logTag, "JioBasePeerTransferActivity.saveTransferState:");
		final ArrayList<Object> stateArrayList = freezeState(transferType);
		LOG.error(logTag, "JioBasePeerTransferActivity.saveTransferState: after " + (System.nanoTime() - startTime) + " nSec states " + stateArrayList);
		Runnable stateRunnable = new Runnable() {
			@Override
			public void run() {
				saveObjToFile("transfer_state.v2", stateArrayList);
				LOG.error(logTag, "JioBasePeerTransferActivity.saveTransferState: saveObjToFile done after " + (System.nanoTime() - startTime) + " nSec");
				// Only a type 0 snapshot marks resume as possible, which matches the sender-only
				// restore in initSenderStateFromFile.
				if (transferType == 0) {
					JioSwitchApplication.recordBooleanPreference("com.zenlerio.jio.jioswitch.resume_possible", true);
					LOG.debug(logTag, "JioBasePeerTransferActivity.saveTransferState: resume is possible");
				}
				LOG.debug(logTag, "JioBasePeerTransferActivity.saveTransferState: DONE after " + (System.nanoTime() - startTime) + " nSec");
			}
		};
		new Thread(stateRunnable).start();
	}

	/**
	 * Posts logs only while bound; otherwise the call does nothing.
	 */
	void sendTransferLog() {
		if (transferLogServiceConnected) {
			boolean requiresBox = JioSwitchApplication.isTransferLogToBox();
			LOG.error(logTag, "sendTransferLog: is report to box required? " + requiresBox);
			if (requiresBox) {
				sendReportsToBox();
			} else {
				sendTransferLogToServer();
			}
		}
	}

	/**
	 * show throws IllegalStateException once the activity state has been saved; the dialog is then
	 * not shown, and the error is logged.
	 */
	protected void showTransferCancelDialog() {
		LOG.info(logTag, "showTransferCancelDialog()");

		DialogFragment transferCancelDialog = new CancelTransferDialogFragment();
		try {
			transferCancelDialog.show(getSupportFragmentManager(), "TransferCancelDialogFragment");
		} catch (IllegalStateException e) {
			LOG.error(logTag, "showTransferCancelDialog: " + e.toString());
		}
	}
	
	/**
	 * While bound, the logs are posted. Without a binding, finaliseTransferLog only marks the app
	 * idle, because its flushing needs the binding.
	 */
	protected void onTransferCancelled() {
		logTransferStatus("cancelled");
		if (transferLogServiceConnected) {
			gotoLogPostingScreen();
		} else {
			finaliseTransferLog();
		}
	}

	/**
	 * A start requested before the binding is deferred through loggingRequested until
	 * onServiceConnected.
	 */
	protected void startLogging() {
		LOG.debug(logTag, "startLogging: LOG mTransferLogServiceConnected? " + transferLogServiceConnected + ", loggin required? " + isTransferLoggingRequired() + ", mTransferLogService=" + transferLogService);
		if (transferLogServiceConnected) {
			transferLogService.startLogging();
		} else {
			LOG.debug(logTag, "need to start when we have a connection");
			this.loggingRequested = true;
		}
	}

	/**
	 * Copies the current media and app selections into their DataClassInfo entries: video under
	 * 14, photos 13, audio 12 and apps 11. An empty or null selection leaves the entry's count and
	 * bytes as they were. Apps use getTotalBytes; the others use their selected bytes.
	 */
	protected void updateSelectedMediaDataClasses() {
		if (transferManagers != null) {
			VideoManager videoManager = (VideoManager) transferManagers.get(14);
			List<MediaItem> videos = videoManager.getSelectedItems();
			if (videos != null && videos.size() > 0) {
				initDataClass(14, videos.size(), videoManager.getSelectedBytes());
			}
			PhotoTransferManager photoManager = (PhotoTransferManager) transferManagers.get(13);
			List<TrackItem> photos = photoManager.getSelectedPhotos();
			if (photos != null && photos.size() > 0) {
				initDataClass(13, photos.size(), photoManager.getSelectedBytes());
			}
			JioAudioManager audioManager = (JioAudioManager) transferManagers.get(12);
			List<AudioItem> tracks = audioManager.getSelectedAudio();
			if (tracks != null && tracks.size() > 0) {
				initDataClass(12, tracks.size(), audioManager.getSelectedBytes());
			}
			AppManager appManager = (AppManager) transferManagers.get(11);
			List<AppDescription> apps = appManager.getSelectedInstallApps();
			if (apps != null && apps.size() > 0) {
				initDataClass(11, apps.size(), appManager.getTotalBytes());
			}
		}
	}

	/**
	 * For type 1, every class with items is logged as expected; for other types, only selected
	 * classes with items.
	 */
	protected void logTransferItemsExpected() {
		if (dataClasses != null && !dataClasses.isEmpty()) {

			LOG.error(logTag, "logTransferItemsExpected: there are "
					+ dataClasses.size() + " data classes");
			for (DataClassInfo dataClassInfo : dataClasses.values()) {
				int dataType = dataClassInfo.getType();
				int dataCount = dataClassInfo.getCount();
				if (dataCount > 0 && (dataClassInfo.isSelected() || transferType == 1)) {
					logTransferItemExpected(dataType, dataCount);
				}
			}
		}
	}
	
	/**
	 * Comments and counts given without a binding are dropped, not held.
	 */
	protected void logTransferMessage(String message) {
		if (transferLogServiceConnected) {
			transferLogService.addComment(message);
		}
	}

	protected void logItemCount(int dataType, int numItems) {
		if (transferLogServiceConnected) {
			transferLogService.updateTotalCounts(dataType, numItems);
		}
	}

	/**
	 * Estimates from the current Wi-Fi link speed and uses 50 when the speed is zero or below:
	 * megabytes divided by a fifth of the link speed, rounded up. For example, 500 MiB at 50 gives
	 * 500 / 10 = 50, and 100 MiB at 72 gives 100 / 14.4 = 6.94, returned as 7.
	 */
	protected long getTransferTimeEstimate(long totalBytes) {
		LOG.debug(logTag, "getTransferTimeEstimate: bytesToTransfer=" + totalBytes);
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		int linkSpeed = wifiManager.getConnectionInfo().getLinkSpeed();
		if (linkSpeed <= 0) {
			linkSpeed = 50;
		}
		LOG.debug(logTag, "getTransferTimeEstimate: linkSpeed=" + linkSpeed);
		float sizeInMb = (float)totalBytes / (1024f * 1024f);
		float est = sizeInMb / ((float)linkSpeed / 5f);
		LOG.debug(logTag, "getTransferTimeEstimate: estimate=" + est);
		return (long) Math.ceil(est);
	}

	/**
	 * A type with no entry is ignored.
	 */
	protected void updateItemCount(int itemDataType, int count) {
		if (dataClasses.containsKey(itemDataType)) {
			DataClassInfo dataClassInfo = dataClasses.get(itemDataType);
			LOG.debug(logTag, "updateItemCount: dataClass " + itemDataType + ", count was " + dataClassInfo.getItemsSent() + ", now " + count);
			dataClassInfo.setItemsSent(count);
		}
	}

	/**
	 * Returns 0 for a type with no entry; the timing log is written only on that path.
	 */
	protected int getItemCount(int itemDataType) {
		long start = System.nanoTime();
		if (dataClasses.containsKey(itemDataType)) {
			return dataClasses.get(itemDataType).getItemsSent();
		}
		LOG.info(logTag, "getItemCount(" + itemDataType + ") done after " + (System.nanoTime() - start) + " nanoSec");
		return 0;
	}

	/**
	 * Synchronized on the activity, so concurrent calls to these two adders do not lose updates.
	 */
	protected synchronized void addTotalItems(int itemsToAdd) {
		totalItemsToTransfer += itemsToAdd;
	}

	protected synchronized void addTotalBytes(long bytesToAdd) {
		totalBytesToTransfer += bytesToAdd;
	}

	/**
	 * Maps a data type to a new manager. Types 6 and 20 both get a CalendarManager, and any type
	 * not listed gives null.
	 */
	protected DataManager createTransferManager(int dataClassType) {
		DataManager dataManager = null;
		switch (dataClassType) {
			case 1:
				dataManager = new AccountTransferTask();
				break;
			case 3:
				dataManager = new ContactsTransfer();
				break;
			case 5:
				dataManager = new ReminderTransferManager();
				break;
			case 6: 
				dataManager = new CalendarManager();
				break;
			case 7:
				dataManager = new JioFileManager();
				break;
			case 8:
				dataManager = new MessageTransfer();
				break;
			case 9:
				dataManager = new CallLogManager();
				break;
			case 10:
				dataManager = new WifiSettingsTransfer();
				break;
			case 11:
				dataManager = new AppManager();
				break;
			case 12:
				dataManager = new JioAudioManager();
				break;
			case 13:
				dataManager = new PhotoTransferManager();
				break;
			case 14:
				dataManager = new VideoManager();
				break;
			case 20: 
				dataManager = new CalendarManager();
				break;
	    default:
	    	dataManager = null;
	    	break;
		}
		return dataManager;
	}
	/**
	 * True when a manager exists for the type and its isAvailable returns true.
	 */
	public boolean isManagerFinished(int dataType) {
		boolean isFinished = false;
		if (transferManagers != null) {
			DataManager dataManager = transferManagers.get(dataType);
			if (dataManager != null && dataManager.isAvailable()) {
				isFinished = true;
			}
		}
		return isFinished;
	}

	/**
	 * Handles the two default SMS dialogs. Clearing checkingDefaultMessagingApp first lets
	 * onDefaultAppCheckFailed open the dialog again. For request 11 nothing happens while the
	 * transfer-break preference is set. For request 10 that preference skips the retry and goes
	 * straight to the messages manager.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		checkingDefaultMessagingApp = false;
		boolean transferInterrupted = isTransferInterrupted();
		LOG.debug(logTag, "JioBasePeerTransferActivity.onActivityResult(" + requestCode + "," + resultCode + "," + data
				+ ") transferInterrupted? " + transferInterrupted);
		if (requestCode != 10) {
			// A request 11 result accepted by isDefaultMessagingResult calls onSetAsDefaultPrompt,
			// which asks again only while this app still holds the role.
			if (requestCode == 11 && !transferInterrupted && isDefaultMessagingResult(resultCode)) {
				onSetAsDefaultPrompt();
			}
		} else {
			// If the switch did not take, the dialog is offered again, and the messages manager is
			// not told yet.
			if (!transferInterrupted && needsDefaultAppPrompt(resultCode)) {
				LOG.error(logTag, "JioBasePeerTransferActivity.onActivityResult(" + requestCode + "," + resultCode + "," + data
						+ ") we returned from dialog, but are still not the default messaging app");
				onDefaultAppCheckFailed();
				return;
			}
			// messages manager continues now that the default messaging app question is settled
			transferManagers.get(8).onDefaultMessagingAppSet(this);
		}
	}

	/**
	 * super is not called, so back never closes this screen. During a transfer it opens the cancel
	 * dialog; otherwise it does nothing.
	 */
	@Override
	public void onBackPressed() {
		LOG.info(logTag, "onBackPressed: mTransferLogServiceConnected? " + transferLogServiceConnected + ", mIsTransferring? " + isTransferring);
		if (isTransferring) {
			showTransferCancelDialog();
		}
	}

	/**
	 * Binding starts here only when logging applies; the connection completes later, in
	 * onServiceConnected.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceMonitor = TextFormatter.getInstance(this);
		if (isTransferLoggingRequired()) {
			bindToTransferLogService();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LOG.error(logTag, "onDestroy");
		// Pairs with the bind in onCreate; it unbinds only if that binding completed.
		unbindFromTransferLogService();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LOG.error(logTag, "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		LOG.error(logTag, "onResume");
	}

	/**
	 * A transfer-break dialog still showing when the screen stops is dismissed with state loss
	 * allowed, because state may already be saved by then, and the screen finishes.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("TransferBreakDialogFragment");
		LOG.error(logTag, "onStop: we are still showing the interrupt dialog? " + (fragment == null ? "-" : fragment));
		if (fragment != null) {
			((DialogFragment) fragment).dismissAllowingStateLoss();
			finish();
			LOG.error(logTag, "onStop: finishing?");
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service if needed, and the result arrives in loggingConnection.
	 */
	void bindToTransferLogService() {
		LOG.debug(logTag, "JioBasePeerTransferActivity: bindToTransferLogService() mLoggingConnection: " + loggingConnection);
		if (loggingConnection != null) {
			bindService(new Intent(this, TransferLogService.class), loggingConnection, BIND_AUTO_CREATE);
		} else {
			LOG.error(logTag, "bindToTransferLogService() mConnection is NULL - CANNOT BIND TO APP MONITOR SERVICE");
		}
		LOG.debug(logTag, "JioBasePeerTransferActivity: bindToTransferLogService DONE");
	}

	/**
	 * No prompt is shown before the transfer is complete or once rate was clicked. After not now,
	 * a click stored at 1,000,000 ms allows the prompt again from 1,600,000 ms.
	 */
	protected boolean shouldShowRatingPrompt() {
		if (!isTransferComplete()) {
			return false;
		}
		// "not now" postpones the prompt by ten minutes
		return !JioSwitchApplication.getBooleanPreference("rateJioSwitchClicked", false)
				&& (!JioSwitchApplication.getBooleanPreference("notNowClicked", false)
						|| JioSwitchApplication.getBooleanPreference("notNowClicked", false)
								&& System.currentTimeMillis() >= JioSwitchApplication.getLongPreference("milliSecondsWhenNotNowClicked", 0L) + 600000L);
	}

	/**
	 * Announces the restored link with the peer's display name and logs the transfer state; it
	 * does not restart the transfer itself.
	 */
	protected void onConfirmedConnection(Bundle data) {
		PeerDevice peerDevice = getPeerDevice(data);
		LOG.info(logTag, "receivedConfirmedConnection: peerDevice " + peerDevice);
		Toast.makeText(this, "Connection re-established to " + peerDevice.getDisplayName(false), Toast.LENGTH_SHORT).show();
		LOG.error(logTag, "JioBasePeerTransferACtivity.receivedConfirmedConnection: START RESUMING TRANSFER NOW .. mIsTransferring? "
				+ isTransferring + ", mTransferType " + transferType);
		LOG.info(logTag, "JioBasePeerTransferACtivity.receivedConfirmedConnection: sDataClasses " + dataClasses);
		LOG.info(logTag, "JioBasePeerTransferACtivity.receivedConfirmedConnection: sTransferManagers " + transferManagers);
		LOG.info(logTag, "JioBasePeerTransferACtivity.receivedConfirmedConnection: sSelectedManagers " + selectedManagers);
		LOG.info(logTag, "JioBasePeerTransferACtivity.receivedConfirmedConnection: mTotalBytesToTransfer .. " + totalBytesToTransfer);
		LOG.info(logTag, "JioBasePeerTransferACtivity.receivedConfirmedConnection: mTotalItemsToTransfer .. " + totalItemsToTransfer);
	}

	/**
	 * Code 22 from the handler arrives here; this version only logs.
	 */
	protected void updatePeerConnectionStatus(Bundle data) {
		LOG.error(logTag, "JioBaseTransferActivity: DEFAULT IMPLEMENTATION SHOULD BE OVERWRITEN");
	}

	/**
	 * Returns null when the bundle lacks the key. A device that is found gets its peer id from its
	 * own hashCode, so devices with equal hashes get equal ids.
	 */
	protected PeerDevice getPeerDevice(Bundle data) {
		if (!data.containsKey("PEER DEVICE")) {
			return null;
		}
		PeerDevice peerDevice = (PeerDevice) data.getParcelable("PEER DEVICE");
		if (peerDevice != null) {
			peerDevice.setPeerId(String.valueOf(peerDevice.hashCode()));
		}
		return peerDevice;
	}

	/**
	 * A zero itemsSent is ignored, so this call never resets progress to zero, and bytes are
	 * updated only together with items.
	 */
	protected void updateDataClass(int dataClassType, int itemsSent, long bytesSent) {
		LOG.info(logTag, "updateDataClass(" + dataClassType + "," + itemsSent + "," + bytesSent + ")");
		if (dataClasses.containsKey(dataClassType) && itemsSent != 0) {
			DataClassInfo dataClassInfo = dataClasses.get(dataClassType);
			dataClassInfo.setItemsSent(itemsSent);
			dataClassInfo.setBytesSent(bytesSent);
		}
	}

	/**
	 * Rebuilds all three shared structures from a fresh set of class definitions. For each
	 * definition it creates a manager, stores it and a new DataClassInfo under the data type,
	 * selects the type when it is supported and permitted, and registers the manager with
	 * JioReplicationClient. If any type is permitted and isEnabled is false, turnOffPleaseWait
	 * gets the current time.
	 */
	protected void initTransferState(boolean isEnabled) {
		LOG.debug(logTag, "JioBasePeerTransferActivity.initTransferState(" + isEnabled + ")");
		initDataManagerArrayList();
		JioClassDefinitions classDefinitions = JioClassDefinitions.newInstance();
		int arraySize = classDefinitions.getClassCount();
		initDataClassesArrayList(arraySize);
		boolean anyPermitted = false;

		for (int i = 0; i < arraySize; i++) {

			ClassDataObject jioDataObject = classDefinitions.getClassDefinition(i);
			String dataLabel = jioDataObject.getLabel();
			int dataType = jioDataObject.getDataType();
			boolean isSupported = jioDataObject.isSupported();
			LOG.debug(logTag, "JioBasePeerTransferActivity.initTransferState("
					+ isEnabled + ") class defn #" + i + ": " + dataLabel + "," + dataType + "," + isSupported);
			// createTransferManager gives null for unlisted types and the next line calls into the
			// result, so every defined data type needs a case there.
			DataManager dataManager = createTransferManager(dataType);

			boolean dataClassCheck = dataManager.arePermissionsGranted();
			boolean available = dataManager.isAvailable();
			anyPermitted = anyPermitted || dataClassCheck;
			LOG.info(logTag, "JioBasePeerTransferActivity.initTransferState("
					+ isEnabled + ") manager #" + i + ": "	+ dataManager.toString());

			if (transferManagers != null) {
				LOG.debug(logTag, "JioBasePeerTransferActivity.initTransferState("
								+ isEnabled + ") add manager #" + i + " [" + dataType + "] to sTransferManagers");
				// A repeated data type replaces the earlier manager and info, while LinkedHashMap
				// keeps the position of the first insertion.
				transferManagers.put(dataType, dataManager);
			}
			if (selectedManagers != null) {
				LOG.debug(logTag, "JioBasePeerTransferActivity.initTransferState("
								+ isEnabled + ") set manager #" + i + " [" + dataType + "] selected? " + (isSupported && dataClassCheck));
				selectedManagers.set(dataType, isSupported && dataClassCheck);
			}

			if (dataClasses != null) {
				LOG.debug(logTag, "JioBasePeerTransferActivity.initTransferState("
								+ isEnabled + ") add dataClassInfo #" + i + " [" + dataType + "] to sDataClasses");
				DataClassInfo dataClassInfo = new DataClassInfo(dataLabel, dataType, isSupported, available,
						false, dataClassCheck);
				dataClasses.put(dataType, dataClassInfo);
			}
			LOG.info(logTag,
					"JioBasePeerTransferActivity.initTransferState(" + isEnabled
							+ ") sDataClasses=" + dataClasses);

			JioReplicationClient.getInstance().addTransferListener(dataManager);
			LOG.debug(logTag, "JioBasePeerTransferActivity.initTransferState("
							+ isEnabled + ") permitted? " + dataClassCheck);
			LOG.debug(logTag, "JioBasePeerTransferActivity.initTransferState("
							+ isEnabled + ") manager [" + dataType + "] DONE");
		}
		if (anyPermitted && !isEnabled) {
			long endTime = System.currentTimeMillis();
			turnOffPleaseWait(endTime);
		}
	}
	
	protected void initDataClass(int dataClassType, int itemCount, long bytesCount) {
		LOG.info(logTag, "initDataClass(" + dataClassType + "," + itemCount + "," + bytesCount + ")");
		if (dataClasses.containsKey(dataClassType)) {
			DataClassInfo dataClassInfo = dataClasses.get(dataClassType);
			dataClassInfo.setCount(itemCount);
			dataClassInfo.setBytes(bytesCount);
		}
	}

	public void updateDataClassInfo(int dataClassType, int itemsSent, int itemsCount, long bytesSent, long bytesCount) {
		DataClassInfo dataClassInfo = dataClasses == null ? null : dataClasses.get(dataClassType);
		if (dataClassInfo != null) {
			dataClassInfo.setItemsSent(itemsSent);
			dataClassInfo.setCount(itemsCount);
			dataClassInfo.setBytesSent(bytesSent);
			dataClassInfo.setBytes(bytesCount);
			dataClasses.put(dataClassType, dataClassInfo);
		} else {
			LOG.error(logTag, "updateDataClassInfo: no local class to match type:" + dataClassType);
		}
	}
	
	/**
	 * Applies the per-type permission codes from the manifest check. Types missing from the array
	 * read as 0 and are skipped, as are unknown codes. Labels of denied types are joined into one
	 * comma-separated log comment, which is only logged, not held, when there is no binding.
	 */
	protected void updateSupportedLocalDataClassesAfterManifest(SparseIntArray hasPermission) {
		StringBuilder message;
		new ArrayList<DataClassInfo>(dataClasses.values());
		message = new StringBuilder();
		for (DataClassInfo dataClassInfo : dataClasses.values()) {
			LOG.debug(logTag, "updateSupportedLocalDataClassesAfterManifest datatype= " + dataClassInfo.getLabel() +" permission "+hasPermission.get(dataClassInfo.getType()));
			// 2: granted, 1: denied, 3: not applicable
			if(hasPermission.get(dataClassInfo.getType(), 0) != 0) {
				if(hasPermission.get(dataClassInfo.getType()) == 2) {
					dataClassInfo.setPermitted(true);
					dataClassInfo.setEnabled(true);
				} else if(hasPermission.get(dataClassInfo.getType()) == 1) {
					dataClassInfo.setPermitted(true);
					dataClassInfo.setEnabled(false);
					if (message.length() > 0) {
						message.append(", ");
					}
					message.append(dataClassInfo.getLabel());
				} else if(hasPermission.get(dataClassInfo.getType()) == 3) {
					dataClassInfo.setSupported(false);
				} 
			}
		}
		if (message.length() > 0) {
			String messageString = getResources().getString(R.string.log_comment_denied, message.toString());
			if (transferLogServiceConnected) {
				transferLogService.addComment(messageString);
			} else {
				LOG.error(logTag, "updateSupportedLocalDataClassesAfterManifest: NEED TO HOLD COMMENT UNTIL TRANSFER LOG SERVICE IS AVAILABLE");
			}
		}
	}
	
	/**
	 * Applies the peer's skip list. Each listed type is deselected, and its count plus the items
	 * already sent is recorded as expected, and also as skipped when some items were sent:
	 * data.count 7 with 3 sent records 10 in both. Labels of types with nothing sent form one skip
	 * comment. Returns whether any skipped type had items sent.
	 */
	protected boolean updateNotTransferringLocalDataClasses(TransferProgress progress) {
		boolean foundPartialCount = false;
		JSONArray skippedDataClassArray = progress.getSkippedKeyList();
		int dataClassCount;
		LOG.debug(logTag, "JioBasePeerTransferActivity.updateNotTransferringLocalDataClasses: skipping: " + skippedDataClassArray);
		int nSkipped = skippedDataClassArray == null ? 0 : skippedDataClassArray.length();
		StringBuilder message = new StringBuilder();
		for (int iSkipped = 0; iSkipped < nSkipped; ++iSkipped) {
			JSONObject skippedDataClassObj;
			try {
				skippedDataClassObj = skippedDataClassArray.getJSONObject(iSkipped);
				int dataClassType = skippedDataClassObj.getInt("class.data.type");
				updateDataClassSelection(dataClassType, false);
				String dataClassLabel = JsonUtils.getStringFromJson(skippedDataClassObj, "class.data.label");
				dataClassCount = (int) JsonUtils.getLongFromJson(skippedDataClassObj, "data.count", 0);
				int dataClassProgress = (int) JsonUtils.getLongFromJson(skippedDataClassObj, "data.items.sent", 0);
				foundPartialCount = foundPartialCount || dataClassProgress != 0;
				LOG.info(logTag, "updateNotTransferringLocalDataClasses: dataClassLabel=" + dataClassLabel + ", dataProgress=" + dataClassProgress + ", dataCount=" + dataClassCount);
				// When unbound, counts go to the held arrays, which createTransferLogArray must
				// already have created.
				if (transferLogServiceConnected) {
					transferLogService.updateItemCounts(dataClassType, dataClassCount + dataClassProgress);
					if (dataClassProgress > 0) {
						transferLogService.updateTotalCounts(dataClassType, dataClassCount + dataClassProgress);
					}
				} else if (isTransferLoggingRequired()) {
					expectedCounts.put(dataClassType, dataClassCount + dataClassProgress);
					if (dataClassProgress > 0) {
						skippedCounts.put(dataClassType, dataClassCount + dataClassProgress);
					}
				}
				if (dataClassProgress == 0) {
					LOG.debug(logTag, "updateNotTransferringLocalDataClasses: dataClassLabel=" + dataClassLabel + ", peer type: " + peerType  + ", transfer type: " + transferType);
					if (message.length() > 0) {
						message.append(", ");
					}
					message.append(dataClassLabel);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (message.length() > 0) {
			String messageString = getResources().getString(R.string.log_comment_skipped, message.toString());
			if (transferLogServiceConnected) {
				transferLogService.addComment(messageString);
			} else {
				// Only the latest comment is held here, and it is flushed by finaliseTransferLog
				// once the log service is connected.
				skippedComment = messageString;
				LOG.error(logTag, "updateNotTransferringLocalDataClasses: NEED TO HOLD COMMENT UNTIL TRANSFER LOG SERVICE IS AVAILABLE");
			}
		}
		return foundPartialCount;
	}
	
	/**
	 * Writes the peer's numbers straight into the manager's counter fields; a missing manager is
	 * only logged.
	 */
	private void updateTransferManager(int dataClassType, int dataClassItemProgress, int dataClassItemCount, long dataClassBytesProgress, long dataClassBytesCount) {
		DataManager dataManager = transferManagers == null ? null : transferManagers.get(dataClassType);
		if (dataManager != null) {
			dataManager.itemsTransferred = dataClassItemProgress;
			LOG.error(logTag, "updateTransferManager: set [" + dataClassType + "] manager.mClassItemsTotal=" + dataClassItemCount);
			dataManager.itemsTotal = dataClassItemCount;
			dataManager.bytesTransferred = dataClassBytesProgress;
			dataManager.bytesTotal = dataClassBytesCount;
			transferManagers.put(dataClassType, dataManager);
		} else {
			LOG.error(logTag, "updateTransferManager: no transfer manager to handle type:" + dataClassType);
		}
	}

	/**
	 * Like getDataClasses, but it first shrinks selected classes to their remaining work when
	 * WifiDirectActivity.exitRequested is set.
	 */
	public ArrayList<DataClassInfo> getDataClassesForTransfer(boolean isIncludeAll) {
		return getDataClassList(isIncludeAll, true);
	}

	public ArrayList<DataClassInfo> getDataClasses(boolean isIncludeAll) {
		return getDataClassList(isIncludeAll, false);
	}
	
	/**
	 * The loop walks a copy of the map, but the copy holds the same DataClassInfo objects, so
	 * removeProcessedData changes the shared entries. With isIncludeAll every class is returned;
	 * otherwise only those whose selection bit is set. A null map gives an empty list.
	 */
	private ArrayList<DataClassInfo> getDataClassList(boolean isIncludeAll,	boolean isRemoveProcessed) {
		ArrayList<DataClassInfo> returnClasses = new ArrayList<DataClassInfo>();
		DataClassInfo currentClass;
		if(dataClasses != null) {
			LinkedHashMap<Integer, DataClassInfo> dataClassesCopy = new LinkedHashMap<Integer, DataClassInfo>();
			dataClassesCopy.putAll(dataClasses);
			for (DataClassInfo dataClass : dataClassesCopy.values()) {
				if (selectedManagers.get(dataClass.getType())) {
					currentClass = dataClass;
					LOG.error(logTag, "JioBasePeerTransferActivity.getDataClasses: sIsRemoveProcessedDataCalled? " + WifiDirectActivity.exitRequested);
					if (isRemoveProcessed && WifiDirectActivity.exitRequested) {
						dataClass = removeProcessedData(dataClass);
					}
					LOG.error(logTag, "JioBasePeerTransferActivity.getDataClasses:  " + currentClass.getType() + " will add " + currentClass.getCount() + "," + currentClass.getBytes());
				}
				// The bit is read again after removeProcessedData, which clears the info's
				// selected flag but not the bit, so a completed class is still returned.
				if (isIncludeAll || selectedManagers.get(dataClass.getType())) {
					returnClasses.add(dataClass);
				}
			}
		}
		LOG.debug(logTag, "JioBasePeerTransferActivity.getDataClasses(" + isIncludeAll + "," + isRemoveProcessed + "): classes=" + returnClasses);
		return returnClasses;
	}
	
	/**
	 * Keeps the info flag and the selection bit in step; an unknown type has its bit cleared.
	 */
	public void updateDataClassSelection(int dataClassType, boolean isSelected) {
		DataClassInfo dataClassInfo = dataClasses == null ? null : dataClasses.get(dataClassType);
		if (dataClassInfo != null) {
			dataClassInfo.setSelected(isSelected);
			dataClasses.put(dataClassType, dataClassInfo);
			 selectedManagers.set(dataClassType, isSelected);
		} else {
			 selectedManagers.set(dataClassType, false);
			LOG.error(logTag, "updateDataClassSelectionInfo: no local class to match type:" + dataClassType);
		}
	}
	
	/**
	 * Shrinks a class to what is left: count 10 with 4 sent becomes count 6, and bytes are handled
	 * the same way. A complete class is also deselected with selection index -1. With
	 * clearCountsOnRemove the sent counters go to 0; otherwise they keep their old values against
	 * the smaller count.
	 */
	private DataClassInfo removeProcessedData(DataClassInfo dataClassInfo) {

		LOG.debug(logTag, "removeProcessedData: original dataClass=" + dataClassInfo);
		int count = dataClassInfo.getCount()	- dataClassInfo.getItemsSent();
		long bytes = dataClassInfo.getBytes() - dataClassInfo.getBytesSent();
		
			if (dataClassInfo.isComplete()) {
				dataClassInfo.setSelectionIndex(-1);
				dataClassInfo.setSelected(false);
			}
	
		if (clearCountsOnRemove) {
			dataClassInfo.setItemsSent(0);
			dataClassInfo.setBytesSent(0L);
		}
		dataClassInfo.setCount(count);
		dataClassInfo.setBytes(bytes);
		LOG.debug(logTag, "removeProcessedData: updated dataClass=" + dataClassInfo);
		return dataClassInfo;
	}

	/**
	 * These callback methods are empty here, so a screen that does not override one ignores that
	 * event.
	 */
	@Override
	public void transferCompleteForDataClass(int transferType, int newState) {
	}

	@Override
	public void transferByteProgress(int itemDataType, long size) {
	}

	@Override
	public void transferCompleteForFile(int itemDataType, String itemName, long itemSize) {
	}

	@Override
	public void transferStartForFile(int itemDataType, String itemName, long itemSize, long itemProgress) {
	}

	@Override
	public void onTransferStopped() {
	}

	@Override
	public void onTransferStarted() {
	}

	@Override
	public void transferClassItemProgress(int itemDataType, int newItemCount) {
	}

	/**
	 * Hands the default SMS role back to the package saved by onDefaultAppCheckFailed while this
	 * app still holds it. The answer comes back to onActivityResult as request 11.
	 */
	@SuppressLint({ "NewApi", "InlinedApi" })
	protected void onSetAsDefaultPrompt() {
		if (defaultSmsApp != null && isDefaultSmsApp()) {
			Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSmsApp);
			startActivityForResult(intent, 11);
		}
	}

	/**
	 * Alert button clicks are ignored at this level.
	 */
	public void onAlertButtonClicked(int buttonId) {
	}

	@Override
	public void transferClassStatus(int itemDataType, String error) {
	}

	@Override
	public void onActiveChanged(boolean isActive) {
	}

	/**
	 * Check box presses are ignored at this level.
	 */
	public void onCheckBoxPressed(DataClassCheckBox checkBox) {}

	/**
	 * Received messages can be written only by the default SMS app. When this app is not the
	 * default, the current default is saved and the user is asked to switch, once while the check
	 * runs; the answer comes back to onActivityResult as request 10. Returns whether the check runs.
	 */
	@SuppressLint({ "NewApi", "InlinedApi" })
	protected boolean onDefaultAppCheckFailed(){
		if (isDefaultSmsApp()) {
			return false;
		}
		// checkingDefaultMessagingApp is cleared at the start of onActivityResult, so a failed
		// switch can open the dialog again.
		if (!checkingDefaultMessagingApp) {
			checkingDefaultMessagingApp = true;
			defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(this);
			Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
			startActivityForResult(intent, 10);
		}
		return true;
	}
	
	protected void showConnectionWaitToast() {
		Toast.makeText(this, "Please wait .. checking connection", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Fills the transfer progress format resource with the two texts.
	 */
	public String getProgressText(String progressText, String totalText) {
		return getResources().getString(R.string.transfer_progress_text, progressText, totalText);
	}

	/**
	 * A negative total gives "preparing..." instead; a total of 0 still gives formatted counts,
	 * for example 0 and 0.
	 */
	public String getProgressTextForCounts(int progressCount, int totalCount) {
		String progressText = Integer.toString(progressCount);
		String totalText = Integer.toString(totalCount);
		if (totalCount >= 0) {
			return getProgressText(progressText, totalText);
		}
		return "preparing...";
	}
	
	/**
	 * Does nothing while notificationManager is null, for example before initTransferNotification.
	 */
	protected void setNotificationProgress(int progress) {
		if(notificationManager != null) {
			notificationManager.updateTransferProgress(progress);
		}
	}

	/**
	 * Rounds down, and a total of zero or less gives 0: 1 of 3 gives floor(33.3) = 33. The product
	 * is computed as a double, so large byte counts do not overflow a long.
	 */
	public int getPercent(long count, long total) {
		int percent;
		if (total <= 0) {
			percent = 0;
		} else {
			percent =  (int) Math.floor(100.0 * count / total);
		}
		return percent;
	}
	
	/**
	 * Replaces any previous notification manager with a new one and shows the transfer
	 * notification with the given class, extras and request code.
	 */
	protected void initTransferNotification(Class<?> cls, Bundle data, int requestCode) {
		LOG.error(logTag, "initTransferNotification: " + notificationManager);
		notificationManager = new JioNotificationManager(this);
		notificationManager.showTransferNotification(cls, data, requestCode);
		LOG.error(logTag, "initTransferNotification: DONE .. " + notificationManager);
	}

	@Override
	public void onTransferFinished() {
	}

	@Override
	public void onTransferCompleteConfirmed() {
	}

	@Override
	public void onShowScreen(int screenType) {
	}

	@Override
	public void onTransferComplete() {
	}

	@Override
	public void onTransferCancel() {
	}

	/**
	 * Defers to the parent's button handling.
	 */
	@Override
	public void onButtonPressed(Button button)
	{
		super.onButtonPressed(button);
		
	}

}
