/*
 * Drives the sender's side of a transfer, up to the point where the transfer screen starts. Each
 * onResume that finds live, unfinished data classes sends the transfer manifest on a ThreadManager
 * worker. For a fresh transfer, that worker first logs every selected item as cancelled. It then
 * builds the progress setup JSON, hands it to JioReplicationClient and shows the please-wait
 * dialog. When the peer's answer arrives through onPrepareToReceive, its permission states are
 * applied, the dialog is dismissed and SenderTransferMergeClassesActivity is launched with the
 * recomputed totals. The totals, reducedClasses and the pleaseWaitShowing flag are shared by these
 * steps.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.fragment.app.Fragment;

import com.zenlerio.jio.jiocore.JioClassDefinitions;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.media.AppManager;
import com.zenlerio.jio.jiocore.media.JioAudioManager;
import com.zenlerio.jio.jiocore.media.JioFileManager;
import com.zenlerio.jio.jiocore.media.PhotoTransferManager;
import com.zenlerio.jio.jiocore.media.VideoManager;
import com.zenlerio.jio.jiocore.model.AppDescription;
import com.zenlerio.jio.jiocore.model.MediaItem;
import com.zenlerio.jio.jiocore.model.AudioItem;
import com.zenlerio.jio.jiocore.model.TrackItem;
import com.zenlerio.jio.jiocore.model.TransferItem;
import com.zenlerio.jio.jiocore.model.TransferProgress;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.ThreadManager;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.model.DataClassInfo;
import com.zenlerio.jio.jioswitch.ui.fragments.PermissionAwaitDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prepares the sender side of a transfer: sends the transfer manifest to the remote peer,
 * waits for its permission states and then starts the transfer screen.
 */
public class SenderTransferPrepareActivity extends BasePeerTransferActivity {
    /** The logger. */
    private static final FileLogger LOGGER = FileLogger.getInstance();

    /** The Please wait dialog. */
    private final PermissionAwaitDialog pleaseWaitDialog = new PermissionAwaitDialog();

    /** Indicates that the transfer is resuming. */
    private boolean resumeTransfer;

    /** The flag indicates whether PleaseWait dialog is on. */
    private boolean pleaseWaitShowing = false;

    /** The data classes already reduced to their untransferred part. */
    private final Set<DataClassInfo> reducedClasses =
            Collections.newSetFromMap(new IdentityHashMap<DataClassInfo, Boolean>());


    /**
     * Builds the progress setup of the data classes to transfer and updates the totals.
     */
    private String getProgressSetup() {
        // If a JSONException stops the build partway, the object built so far is still returned as
        // a string.
        final JSONObject progressSetupObject = new JSONObject();
        try {
            LOGGER.debug(logTag, "getProgressSetup: mTotalBytesToTransfer=" + totalBytesToTransfer);
            progressSetupObject.put("data.type", 101);
            // The totals are reset so that each call recomputes them from dataClasses instead of
            // adding onto the previous manifest's numbers; a manifest is sent on every qualifying
            // onResume.
            totalItemsToTransfer = 0;
            totalBytesToTransfer = 0;
            LOGGER.debug(logTag, "getProgressSetup: sDataClasses=" + dataClasses);
            if (dataClasses != null) {
                final JSONArray dataClassList = new JSONArray();
                final JSONArray unsupportedClassList = new JSONArray();
                for (DataClassInfo info : dataClasses.values()) {
                    int itemCurrent = info.getItemsSent();
                    int itemTotal = info.getCount();
                    long byteCurrent = info.getBytesSent();
                    long byteTotal = info.getBytes();
                    LOGGER.debug(logTag, "getProgressSetup: " + info.getLabel() +
                            ", itemProgress=" + itemCurrent + "/" + itemTotal
                            + ", byteProgress=" + byteCurrent + "/" + byteTotal);
                    LOGGER.debug(logTag, "getProgressSetup: mResumePossible? " + resumeTransfer);
                    // The reduction applies only to a fresh transfer and only once per
                    // DataClassInfo instance, since the identity-based set's add returns false the
                    // second time. Example: count 10 with 4 sent becomes 6, and a later call
                    // leaves it at 6 rather than 2.
                    if (!resumeTransfer && reducedClasses.add(info)) {
                        info.setCount(itemTotal - itemCurrent);
                        info.setBytes(byteTotal - byteCurrent);
                    }
                    boolean selected = info.isSelected();
                    boolean supported = info.isSupported();
                    JSONObject obj = info.toJsonObject();
                    // The check uses itemTotal captured before the reduction, while the totals use
                    // the reduced count and bytes; selected classes of 6 and 3 remaining items
                    // give totalItemsToTransfer 9.
                    if (selected && itemTotal > 0) {
                        totalItemsToTransfer +=
                                info.getCount();
                        totalBytesToTransfer +=
                                info.getBytes();
                        dataClassList.put(obj);
                    } else if (supported) {
                        unsupportedClassList.put(obj);
                    }
                }
                progressSetupObject.put("progress.setup.key.list", dataClassList);
                progressSetupObject.put("progress.setup.key.skipped.list", unsupportedClassList);
            }
            progressSetupObject.put("data.count", totalItemsToTransfer);
            progressSetupObject.put("data.bytes", totalBytesToTransfer);

            // The same setup is applied to the local data classes; the value returned by
            // updateTotalsExpectedLocalDataClasses is only logged.
            TransferProgress setupObject = new TransferProgress(progressSetupObject);
            LOGGER.info(logTag, "getProgressSetup: setupObject=" + setupObject.toJsonString());

            LOGGER.error(logTag, "getProgressSetup: from intent ... transfer is resuming? " +
                    (resumeTransfer ? "YES" : "NO"));
            updateNotTransferringLocalDataClasses(setupObject);
            boolean resumePossible = updateTotalsExpectedLocalDataClasses(setupObject);
            LOGGER.error(logTag, "getProgressSetup: from data ... transfer is resuming? " +
                    (!resumePossible ? "NO" : "YES"));
        } catch (JSONException e) {
            LOGGER.error(logTag, "getProgressSetup: problem creating progress setup: " + e.toString());
        }
        return progressSetupObject.toString();
    }

    /**
     * Delegates to logTransferFiles with unchanged arguments.
     */
    void updateDataForTransfer(int data_key, String fileToTransfer, long fileSize, String status, int sequence) {
        logTransferFiles(data_key, fileToTransfer, fileSize, status, sequence);
    }


    /** Sends the transfer manifest to the remote peer to ask for permission.
     *
     */
    private void sendTransferManifestForPermission() {
        // These steps run on a ThreadManager worker in a fixed order: the cancelled-item log, then
        // the selected/supported update, which must precede getProgressSetup so that the manifest
        // reflects it, then the send and the dialog.
        Runnable mSendInfo = new Runnable() {
            @Override
            public void run() {
                // Selected items are logged as cancelled only for a fresh transfer; a resumed
                // transfer skips this.
                if (!resumeTransfer) {
                    reportManagerCounts();
                }

                updateSelectedSupportedLocalDataClasses();
                String setup = getProgressSetup();
                JioReplicationClient.getInstance().sendProgressSetup(setup);
                long start = System.currentTimeMillis();
                // The start time is used only in the dialog's log lines.
                turnOnPleaseWait(start);
                logTransferItemsExpected();
            }
        };
        ThreadManager.getInstance().execute(mSendInfo, "sendTransferManifestForPermission");
    }


    /**
     * Update for transfer starting.
     */
    private void updateUIForTransferStart() {
        LOGGER.info(logTag, "updateUIForTransferStart");

        final Intent monitorIntent = new Intent(this, SenderTransferMergeClassesActivity.class);
        Runnable mtmp = new Runnable() {
            @Override
            public void run() {
                // Runs on a new plain Thread; the extras are taken from the starting intent when
                // present, so earlier extras are passed on with the new values added or
                // overwritten.
                Bundle extras = getIntentExtras();
                if (extras == null) {
                    extras = new Bundle();
                }
                LOGGER.debug(logTag, "updateUIForTransferStart: mRemoteDevice=" +
                        remoteDevice);
                LOGGER.debug(logTag, "updateUIForTransferStart: mAllJoynPeerDevice=" +
                        peerDevice);
                LOGGER.debug(logTag, "updateUIForTransferMonitoring: mTotalItemsToTransfer=" +
                        totalItemsToTransfer);
                LOGGER.debug(logTag, "updateUIForTransferMonitoring: mTotalBytesToTransfer=" +
                        totalBytesToTransfer);
                extras.putBoolean("com.zenlerio.jio.jioswitch.transfer_resume",
                        resumeTransfer);
                extras.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total",
                        totalItemsToTransfer);
                extras.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes",
                        totalBytesToTransfer);
                // The estimate is multiplied by 1000 and floored to a long, so 2.5 becomes 2500.
                extras.putLong("com.zenlerio.jio.jioswitch.transferable_current_data_transfer_estimate",
                        (long) Math.floor(getTransferTimeEstimate(totalBytesToTransfer) * 1000));
                monitorIntent.putExtras(extras);
                LOGGER.debug(logTag, "updateUIForTransferStart: launch sender transfer screen");
                startNextActivity(monitorIntent, true);
            }
        };
        Thread thread = new Thread(mtmp);
        thread.start();


    }

    /** Removes the replication client listeners. */
    @Override
    protected void clearListeners() {
        // Undoes the two listeners set in addListeners and also unregisters the connection
        // listener.
        JioReplicationClient client = JioReplicationClient.getInstance();
        client.unsetDeviceDiscoveryListener(this);
        client.unsetClientListener(this);
        unregisterConnectionListener();
    }

    /** Reports the selected items of each transfer manager as cancelled in the transfer log.
     *
     */
    protected void reportManagerCounts() {
        // transferManagers must map keys 14, 13, 12, 11 and 7 to managers of the cast types, or
        // the casts or calls fail.
        VideoManager vmgr = (VideoManager) transferManagers.get(14);
        List<MediaItem> videoList = vmgr.getSelectedItems();

        if (videoList != null && videoList.size() > 0) {

            // The data class is initialised with the item count and selected bytes before its
            // per-item entries are logged.
            initDataClass(14, videoList.size(), vmgr.getSelectedBytes());
            for (TransferItem videoItem : videoList) {

                // getSize returns a string that must hold a number, or Long.valueOf throws.
                updateDataForTransfer(14, videoItem.getPath(),
                        Long.valueOf(videoItem.getSize()), "cancelled",
                        getSequence(videoList, videoItem));
            }
        }

        PhotoTransferManager pmgr = (PhotoTransferManager) transferManagers.get(13);
        List<TrackItem> photoList = pmgr.getPhotosToSend();
        if (photoList != null && photoList.size() > 0) {
            initDataClass(13, photoList.size(), pmgr.getSelectedBytes());
            for (TransferItem photoItem : photoList) {
                updateDataForTransfer(13, photoItem.getPath(),
                        Long.valueOf(photoItem.getSize()), "cancelled",
                        getSequence(photoList, photoItem));
            }
        }
        JioAudioManager amgr = (JioAudioManager) transferManagers.get(12);
        List<AudioItem> audioList = amgr.getFilesToTransfer();
        if (audioList != null && audioList.size() > 0) {
            initDataClass(12, audioList.size(), amgr.getSelectedBytes());
            for (TransferItem audioItem : audioList) {
                updateDataForTransfer(12, audioItem.getPath(),
                        Long.valueOf(audioItem.getSize()), "cancelled", getSequence(audioList, audioItem));
            }
        }
        AppManager appMgr = (AppManager) transferManagers.get(11);
        List<AppDescription> applist = appMgr.getSelectedInstallApps();
        if (applist != null && applist.size() > 0) {
            // Apps use getTotalBytes instead of a selected-bytes figure.
            initDataClass(11, applist.size(), appMgr.getTotalBytes());
            for (AppDescription appItem : applist) {
                updateDataForTransfer(11, appItem.getSourceDir(),
                        appItem.getSize(), "cancelled", getSequence(applist, appItem));
            }
        }
        // Files get no initDataClass call and no null or empty check, so getSelectedItems must
        // return a map.
        JioFileManager jiofileMgr = (JioFileManager) transferManagers.get(7);
        Map<Long, TransferItem> selectedFileList = jiofileMgr.getSelectedItems();
        List<TransferItem> list = new ArrayList<TransferItem>(selectedFileList.values());
        LOGGER.debug(logTag, "size of selectedFileList = " + selectedFileList.size());
        Set<Map.Entry<Long, TransferItem>> fileSet = selectedFileList.entrySet();
        for (Map.Entry<Long, TransferItem> entry : fileSet) {
            TransferItem item = (TransferItem) entry.getValue();
            LOGGER.debug(logTag, "updateDataForTransfer : dataType = 7, filePath= " + item.getPath()
                    + ", fileSize= " + Long.parseLong(item.getSize())
                    + ", status= cancelled, sequence= " + getSequence(list, item));
            // The sequence is computed from a fresh list of the map's values, so it depends on the
            // map's iteration order and on equals in indexOf.
            updateDataForTransfer(7, item.getPath(), Long.parseLong(item.getSize()), "cancelled", getSequence(new ArrayList<TransferItem>(selectedFileList.values()), item));
        }
        LOGGER.debug(logTag, "Files iteration completed....");
    }

    /** Adds the replication client listeners.
     * */
    protected void addListeners() {
        Log.d(logTag, "addListeners: transfer type: " + transferType);

        JioReplicationClient client = JioReplicationClient.getInstance();
        client.setClientListener(this);
        client.setDeviceDiscoveryListener(this);
    }


    /**
     * Posts to handler so that the dialog is changed from the handler's queue; the timestamp only
     * labels the log lines.
     */
    protected void turnOffPleaseWait(final long timestamp) {
        LOGGER.debug(logTag, "JioBaseActivity.turnOffPleaseWait [" +
                timestamp + "] " + pleaseWaitDialog);
        handler.post(new Runnable() {
            @Override
            public void run() {
                showPleaseWaitScreen(false, timestamp);
                LOGGER.debug(logTag, "JioBaseActivity.turnOffPleaseWait: waiting stopped [" +
                        timestamp + "]");
            }
        });
    }

    /**
     * Posts to handler like turnOffPleaseWait; the flag is set only when the posted call runs.
     */
    protected void turnOnPleaseWait(final long timestamp) {
        LOGGER.info(logTag, "JioBaseActivity.turnOnPleaseWait [" +
                timestamp + "] " + pleaseWaitDialog);
        handler.post(new Runnable() {
            @Override
            public void run() {
                showPleaseWaitScreen(true, timestamp);
                LOGGER.error(logTag, "JioBaseActivity.turnOnPleaseWait: waiting started [" +
                        timestamp + "]");
            }
        });
    }

    /**
     * When activity created initiate all necessary components.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_prepare);
        Bundle extras = getIntentExtras();
        if (extras != null) {
            // A missing extra means a fresh transfer.
            resumeTransfer = extras.getBoolean("com.zenlerio.jio.jioswitch.transfer_resume", false);
        }
        final JioClassDefinitions classesHelper = JioClassDefinitions.getInstance();
        remoteDevice = classesHelper.getRemotePeerDevice();
        startLogging();
        // Registers the transfer notification for this class with the intent extras, which may be
        // null.
        initTransferNotification(SenderTransferPrepareActivity.class, extras, 1);
    }

    /**
     * destroy object when app exit.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Hides the please wait dialog when the activity pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The flag is cleared only when the posted dismissal runs.
        if (pleaseWaitShowing) {
            turnOffPleaseWait(System.currentTimeMillis());
        }
    }

    /**
     * When activity resume again initiate all transfer parameters
     */
    @Override
    protected void onResume() {
        super.onResume();
        WifiDirectActivity.exitRequested = false;
        clearCountsOnRemove = false;
        // Listeners are re-added on every resume so that onPrepareToReceive can arrive for the
        // manifest sent below.
        addListeners();
        // With no data classes, nothing is sent and the break screen is shown.
        if (dataClasses == null) {
            LOGGER.info(logTag, "onResume: sDataClasses == null transfer was interrupted may be App is killed by process ");
            updateUIForTransferBreak();
            return;
        }
        // A finished transfer is checked before an interrupted one; only when neither applies is
        // the manifest sent again.
        if (isTransferFinished()) {
            LOGGER.info(logTag, "onResume: transfer was cancelled");
            onTransferCancelled();
        } else if (isTransferInterrupted()) {
            LOGGER.error(logTag, "onResume: transfer was interrupted");
            // isTransferring is cleared before the break UI is shown.
            isTransferring = false;
            updateUIForTransferBreak();
        } else {
            sendTransferManifestForPermission();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (pleaseWaitShowing) {
            turnOnPleaseWait(System.currentTimeMillis());
        }
    }

    /** Gets the position of the item in the list for the transfer log.
     */
    int getSequence(List list, Object item) {
        // A one-element list returns 3 before the other checks apply. For three items, indices 0,
        // 1 and 2 give 0, 2 and 1. An item not in the list has index -1 and gives 2, and
        // duplicates resolve to their first index.
        if (list.size() == 1) {
            return 3;
        } else if (list.indexOf(item) == (list.size() - 1)) {
            return 1;
        } else if (list.indexOf(item) == 0) {
            return 0;
        } else
            return 2;
    }


    /**
     * Shows or hides the please wait screen.
     *
     * @param showPleaseWait whether to show the screen.
     */
    protected void showPleaseWaitScreen(boolean showPleaseWait, long timestamp) {
        try {
            // Holding the dialog's lock keeps the flag and the show or dismiss together. A show
            // happens only while the flag is unset, which prevents a second add; a dismiss always
            // runs and clears the flag.
            synchronized (pleaseWaitDialog) {
                if (showPleaseWait) {
                    if (!pleaseWaitShowing) {
                        // The flag is set before show, so if show throws, the exception is only
                        // logged and the flag stays set.
                        pleaseWaitShowing = true;
                        pleaseWaitDialog.show(getSupportFragmentManager(),
                                "PleaseWaitDialogFragment");
                        LOGGER.debug(logTag, "JioBaseActivity.showPleaseWaitScreen(" +
                                showPleaseWait + "," + timestamp + ") " + pleaseWaitDialog + " added");
                    } else {
                        LOGGER.debug(logTag, "JioBaseActivity.showPleaseWaitScreen(" +
                                showPleaseWait + "," + timestamp + ") " + pleaseWaitDialog + " is already added");
                    }
                }
                else {
                    pleaseWaitDialog.dismissSafely();
                    pleaseWaitShowing = false;
                    LOGGER.debug(logTag, "JioBaseActivity.showPleaseWaitScreen(" +
                            showPleaseWait + "," + timestamp + ") " + pleaseWaitDialog + " closed");

                }
            }
        } catch (Exception e) {
            LOGGER.error(logTag, "JioBaseActivity.showPleaseWaitScreen(" +
                    showPleaseWait + "," + timestamp + ") problem: " + e.toString());
        }
    }

    /**
     * Applies the permission states of the remote peer and starts the transfer.
     *
     * @param setup transfer progress from the remote peer.
     */
    @Override
    public void onPrepareToReceive(TransferProgress setup) {
        // A null list gives size 0 and an empty permission map.
        JSONArray setupKeyList = setup.getSetupKeyList();
        LOGGER.debug(logTag, "didReceivePrepareToReceive: transferring=" +
                setup.toJsonString());
        int size = 0;
        if (setupKeyList != null) {
            size = setupKeyList.length();
        }
        LOGGER.debug(logTag, "didReceivePrepareToReceive: there are " +
                size + " data classes");
        final SparseIntArray taskPermission = new SparseIntArray();

        // Entries missing either key are skipped after a stack trace; a repeated data type keeps
        // the last permission state.
        for (int i = 0; i < size; i++) {

            try {
                JSONObject classInfo = setupKeyList.getJSONObject(i);
                taskPermission.put(classInfo.getInt("class.data.type"),
                        classInfo.getInt("data.permission.state"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Permissions are applied before the selection is recomputed, and the dialog is dismissed
        // before the next screen is launched.
        updateSupportedLocalDataClassesAfterManifest(taskPermission);
        updateSelectedSupportedLocalDataClasses();
        turnOffPleaseWait(System.currentTimeMillis());
        updateUIForTransferStart();
    }

    @Override
    protected Fragment createContentFragment() {
        // No content fragment; the layout comes from setContentView in onCreate.
        return null;
    }

    /**
     * Active-state changes are ignored here.
     */
    public void onActiveChanged(boolean active) {
        // Nothing
    }

}
