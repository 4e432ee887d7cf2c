/*
 * Sends the selected data classes to a connected peer one class at a time, then shows the finished
 * or cancelled state on screen. onResume builds a HandlerThread and a SendingHandler on its
 * looper. startNextTransfer picks the next eligible DataManager from the static maps in
 * BasePeerTransferActivity and posts it to that handler, which runs the whole transfer on the
 * background thread. The manager's callbacks update the per-class counters here and post the
 * screen updates through handler. transferCompleteForDataClass calls startNextTransfer again, so
 * the classes run as a chain until no manager is left, at which point the receiver is told the
 * transfer is complete. Cancel, connection loss and lifecycle checks all end in
 * updateUiForTransferCanceled, which stops the thread and replication on a ThreadManager worker.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenlerio.jio.jiocore.JioClassDefinitions;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.media.DataManager;
import com.zenlerio.jio.jiocore.media.TransferCallback;
import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.ThreadManager;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.model.DataClassInfo;
import com.zenlerio.jio.jioswitch.ui.fragments.BasePeerTransferFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.CancelTransferDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.DataClassTransferFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.ExitConfirmDialog;
import com.zenlerio.jio.jioswitch.ui.fragments.Marker;
import com.zenlerio.jio.jioswitch.utils.AnalyticsEventSender;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

public class SenderTransferMergeClassesActivity extends BasePeerTransferActivity implements BasePeerTransferFragment.OnButtonPressedListener, CancelTransferDialogFragment.CancelTransferListener, ExitConfirmDialog.OnButtonPressedListener, Marker {
    private static final FileLogger LOGGER = FileLogger.getInstance();
    protected static final AnalyticsEventSender eventSender = AnalyticsEventSender.getInstance();
    /**
     * Created in startTransfers. A null value is how onResume tells that transfers have not
     * started yet. onDestroy interrupts it and sets it back to null.
     */
    protected HandlerThread handlerThread;
    /**
     * Bound to handlerThread's looper. startNextTransfer does nothing while this is null, so once
     * onDestroy clears it, a late class-complete callback cannot start another class.
     */
    private SendingHandler sendingHandler;
    /**
     * Set to true only in updateUIForTransferComplete. It lets onTransferCompleteConfirmed call
     * stopReplication, and it makes SendingHandler clear isTransferring after every message it
     * handles.
     */
    protected boolean transferComplete;
    private boolean skipHeavyClasses;
    private boolean resumePossible;
    /**
     * Grows by itemsTransferredInClass at the end of each class. The two are added together for
     * the notification percent in onPause.
     */
    private int totalItemsTransferred = 0;
    /**
     * Holds the latest per-class item count reported by transferClassItemProgress, not a running
     * total of increments.
     */
    private int itemsTransferredInClass = 0;
    private long totalBytesTransferred = 0;
    /**
     * Together with the per-class byte and file fields below, this is reset by getNextDataManager
     * each time a new class is chosen.
     */
    private int currentDataClassTotalCount;
    /**
     * Data type of the most recent finished file. When it changes, transferCompleteForFile
     * restarts the per-class file and byte counts. onConfirmedConnection also uses it to decide
     * who resumes the transfer.
     */
    private int currentDataClass;
    private int currentDataClassFilesSent;
    private long currentDataClassBytesSent;
    private long currentDataClassTotalBytes;
    private boolean resumed;
    private String peerName;
    /**
     * True while the current manager reports isAvailable() as false. onPause saves transfer state
     * only in this case, and only before the transfer is complete.
     */
    private boolean heavyDataTransferring = false;
    /**
     * Replaced by getTransferTimeEstimate when a class starts, then refined by
     * estimateRemainingTime as bytes arrive. It is set to 0 once the running byte figure reaches
     * the class total.
     */
    protected long remainingTimeEstimate;


    /**
     * Zero means the clock for the current class has not started. getNextDataManager resets it,
     * and updateUIOnFileStart stamps it the first time a file starts.
     */
    long transferStartTime = 0;
    /**
     * Atomic because transferByteProgress replaces it and reads the old value in one step, while
     * estimateRemainingTime and getTransferRate read it too. It is reset to 0 for each class.
     */
    AtomicLong currentDataClassBytesSentTemp = new AtomicLong(0);
    private String currentDataLabel;

    public SenderTransferMergeClassesActivity() {
        super("SenderTransferMergeClassesActivity");
    }

    /**
     * Walks transferManagers in the map's iteration order and returns the first manager whose
     * class is selected by the user, supported, enabled and not yet finished. Choosing a manager
     * also resets all per-class counters and the time estimate, so calling this has side effects
     * even before the manager runs. It returns null when the map is empty or every entry is
     * skipped, and startNextTransfer reads null as "all classes done".
     */
    private DataManager getNextDataManager() {
        LOGGER.debug("SenderTransferMergeClassesActivity", "getNextDataManager: sTransferManagers="+ com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity.transferManagers);
        LOGGER.debug("SenderTransferMergeClassesActivity", "getNextDataManager: sSelectedManagers="+ com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity.selectedManagers);

        if (transferManagers.isEmpty()) { return null; }
        Collection<DataManager> c = transferManagers.values();
        for (DataManager dataManager : c) {
            int dataType = dataManager.getDataType();
            DataClassInfo info = com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity.dataClasses.get(dataType);

            LOGGER.debug("SenderTransferMergeClassesActivity", "getNextDataManager: dataType "+dataType+", dataManager "+dataManager);
            LOGGER.debug("SenderTransferMergeClassesActivity", "getNextDataManager: dataType "+dataType+", dataClassInfo "+info);
            boolean checked = com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity.selectedManagers.get(dataType);
            LOGGER.debug("SenderTransferMergeClassesActivity", "getNextDataManager: dataType "+dataType+" selectedByUser? "+checked);
            boolean supported = info.isSupported();
            LOGGER.debug("SenderTransferMergeClassesActivity", "getNextDataManager: dataType "+dataType+" isSupported? "+supported);
            boolean runtimePermission = info.isEnabled();
            LOGGER.debug("SenderTransferMergeClassesActivity", "getNextDataManager: dataType "+dataType+" permissionGranted? "+runtimePermission);
            boolean finished = dataManager.isFinished();
            LOGGER.debug("SenderTransferMergeClassesActivity", "getNextDataManager: dataType "+dataType+" transferFinished? "+finished);
            LOGGER.debug("SenderTransferMergeClassesActivity", "getNextDataManager: dataType "+dataType+" transfer status "+dataManager.transferStatus);

            // All four checks must pass. For example, a selected and supported class whose
            // isEnabled() is false is skipped, as is one whose manager already reports
            // isFinished().
            if (checked && supported && runtimePermission && ! finished) {
                // A manager that is not available is treated as a heavy class, and this flag
                // controls whether onPause saves transfer state.
                heavyDataTransferring = (! dataManager.isAvailable());
                currentDataClassFilesSent = 0;
                currentDataClassBytesSent = 0;
                currentDataClassBytesSentTemp.set(0);
                currentDataClassTotalBytes = info.getBytes();
                currentDataClassTotalCount = info.getCount();
                currentDataLabel = info.getLabel();
                // The estimate starts from the class's full byte total before any byte is sent.
                // transferByteProgress then blends in the measured rate.
                remainingTimeEstimate = getTransferTimeEstimate(currentDataClassTotalBytes);
                // Resetting the clock here means the rate for the new class is measured from its
                // first file start, not from the previous class.
                transferStartTime = 0;

                LOGGER.debug("SenderTransferMergeClassesActivity", "getNextDataManager: new data manager "+dataManager);
                return dataManager;
            } else {
                LOGGER.debug("SenderTransferMergeClassesActivity", "getNextDataManager: dataType "+dataType+" .. transferred "+dataManager.itemsTransferred+"/"+dataManager.itemsTotal+" items in this class");
                LOGGER.debug("SenderTransferMergeClassesActivity", "getNextDataManager: dataType "+dataType+" .. finished, or not selected/supported/permitted - skip this");
            }
        }
        return null;
    }

    /**
     * Asks the replication client to cancel. This is used for user cancel, Done, exit, connection
     * loss, and a class that ends with result 3.
     */
    private void signalReceiverToStop() {
        JioReplicationClient.getInstance().cancelTransfer();
    }

    private void signalReceiverToComplete() {
        LOGGER.debug("SenderTransferMergeClassesActivity", "signalReceiverToComplete: mItemsTransferredInClass " + itemsTransferredInClass
                + ", mTotalItemsTransferred " + totalItemsTransferred
                + ", mTotalItemsToTransfer " + totalItemsToTransfer
                + ", mTransferComplete " + transferComplete);
        // Only reached from startNextTransfer when no class is left, or from onResume when the
        // transfer is already complete.
        JioReplicationClient.getInstance().completeTransfer();
    }

    /**
     * Runs one class at a time. The chosen manager is handed to the handler thread, and
     * transferCompleteForDataClass calls back here when that class ends. When nothing is left, the
     * completion UI is shown before the receiver is told the transfer is complete.
     */
    private void startNextTransfer() {
        // After onDestroy has nulled the handler, a class-complete callback ends the chain here
        // instead of queueing work for a dead thread.
        if (sendingHandler == null) {
            LOGGER.debug("SenderTransferMergeClassesActivity", "startNextTransfer: no sending handler ... finished already?");
            return;
        }
        DataManager dataManager = getNextDataManager();
        LOGGER.debug("SenderTransferMergeClassesActivity", "startNextTransfer: now dataManager "+dataManager+", mSendingHandler="+sendingHandler);
        if (dataManager != null) {
            // Passing offset 0 posts updateUIOnFileStart(0). This leaves the class byte total
            // unchanged but starts the class clock, because getNextDataManager has just set
            // transferStartTime to 0.
            transferStartForFile(dataManager.getDataType(), null, 0, 0);
            // 1 = start transfer
            Message msg = sendingHandler.obtainMessage(1, dataManager);
            // A Looper handles one message at a time, so if the handler thread is still inside a
            // previous class's transfer(), this class starts only after that handleMessage
            // returns.
            boolean sent = sendingHandler.sendMessage(msg);
            LOGGER.debug("SenderTransferMergeClassesActivity", "startNextTransfer: message sent? "+sent);
        } else {
            LOGGER.debug("SenderTransferMergeClassesActivity", "startNextTransfer: no data manager .. we must be finished??? ");
            LOGGER.info("SenderTransferMergeClassesActivity", "startNextTransfer ... mTransferComplete? " + transferComplete);
            LOGGER.info("SenderTransferMergeClassesActivity", "startNextTransfer ... mIsTransferring "+isTransferring);
            LOGGER.info("SenderTransferMergeClassesActivity", "startNextTransfer ... Items Transferred " + totalItemsTransferred + "/" + totalItemsToTransfer);
            LOGGER.info("SenderTransferMergeClassesActivity", "startNextTransfer ... Bytes Transferred " + totalBytesTransferred + "/" + totalBytesToTransfer);

            LOGGER.info("SenderTransferMergeClassesActivity", "startNextTransfer ... mCurrentDataClassLabel "+currentDataLabel);
            LOGGER.info("SenderTransferMergeClassesActivity", "startNextTransfer ... mCurrentDataClassTotalCount "+currentDataClassTotalCount);
            LOGGER.info("SenderTransferMergeClassesActivity", "startNextTransfer ... mCurrentDataClassFilesSent "+currentDataClassFilesSent);
            LOGGER.info("SenderTransferMergeClassesActivity", "startNextTransfer ... mItemsTransferredInClass "+itemsTransferredInClass);
            // Order matters here: updateUIForTransferComplete sets transferComplete synchronously
            // before the receiver is signalled. When the confirmation arrives,
            // onTransferCompleteConfirmed therefore sees the flag and stops replication.
            finaliseTransferLog();
            updateUIForTransferComplete();
            LOGGER.info("SenderTransferMergeClassesActivity", "startNextTransfer ... signal receiver that transfer is complete");
            signalReceiverToComplete();
        }

    }

    /**
     * Posts the screen update through handler, with bytes measured against the current class
     * total. For example, 2,500,000 of 10,000,000 bytes goes to getPercent as those two values.
     * Nothing is shown when the fragment is missing or the activity is not visible, and no
     * notification is updated on this path.
     */
    private void postTransferProgress(final long bytes) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                DataClassTransferFragment fragment = (DataClassTransferFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (fragment != null && isVisible) {
                    int percent = getPercent(bytes, currentDataClassTotalBytes);
                    String bytesProgress = deviceMonitor.formatFileSize(bytes);
                    String total = deviceMonitor.formatFileSize(currentDataClassTotalBytes);
                    String text = getProgressText(bytesProgress, total);
                    fragment.showProgressWithTime(percent, text, currentDataLabel, remainingTimeEstimate);
                }
            }
        });
    }

    /**
     * The thread must be started before getLooper is called, because HandlerThread only has a
     * looper once it is running. The SendingHandler must exist before startNextTransfer, which
     * returns early on a null handler.
     */
    private void startTransfers() {
        LOGGER.info("SenderTransferMergeClassesActivity", "startTransfers");
        handlerThread = new HandlerThread("SenderTransferMergeClassesActivity");
        handlerThread.start();

        sendingHandler = new SendingHandler(handlerThread.getLooper(), this);

        startNextTransfer();
    }

    private void updateUIForTransferComplete() {
        LOGGER.debug("SenderTransferMergeClassesActivity", "updateUIForTransferComplete: still transferring? "+isTransferring);
        LOGGER.debug("SenderTransferMergeClassesActivity", "updateUIForTransferComplete: files transferred "+totalItemsTransferred+"/"+totalItemsToTransfer);
        LOGGER.debug("SenderTransferMergeClassesActivity", "updateUIForTransferComplete: bytes transferred "+totalBytesTransferred+"/"+totalBytesToTransfer);
        // Set before the post so that callers, such as startNextTransfer before
        // signalReceiverToComplete, see the flag straight away, whether or not the screen update
        // runs.
        transferComplete = true;
        logTransferStatus("completed");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The Continue button is enabled only when selectedManagers exists and its entry
                // for type 8 is not selected. The same rule is used in
                // updateUiForTransferCanceled.
                final boolean continueEnabled = (selectedManagers != null && ! selectedManagers.get(8));
                cancelNotifications();
                // The count defaults to 0 when the preference is missing. The preference is
                // removed only after the fragment has shown it, so it survives if the activity is
                // invisible at this moment.
                int unannouncedFiles = JioSwitchApplication.getIntPreference("com.zenlerio.jio.jioswitch.unannounced_files", 0);
                LOGGER.debug("SenderTransferMergeClassesActivity", "updateUIForTransferComplete create fragment #unannouncedFiles = " + unannouncedFiles);
                boolean mLocalAppsAvailable = JioSwitchApplication.getIntPreference("com.zenlerio.jio.jioswitch.local_apps_sent", 0) > 0;
                LOGGER.debug("SenderTransferMergeClassesActivity", "updateUIForTransferComplete create fragment localAppsAvailable? " + mLocalAppsAvailable);
                LOGGER.debug("SenderTransferMergeClassesActivity", "updateUIForTransferComplete create fragment peer is android? " + (peerType == 1));
                final DataClassTransferFragment fragment = (DataClassTransferFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                LOGGER.debug("SenderTransferMergeClassesActivity", "updateUIForTransferComplete: fragment " + fragment + ", mIsVisible " + isVisible);
                if (fragment != null && isVisible) {
                    fragment.setUnannouncedFileCount(unannouncedFiles);
                    // Apps are reported as available only when the local_apps_sent preference is
                    // above 0 and peerType is 1, which the log above labels as an Android peer.
                    fragment.setAppsAvailable(mLocalAppsAvailable && peerType == 1);
                    fragment.showTransferFinished();
                    if (continueEnabled) {
                        fragment.enableButton();
                    }
                    JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.unannounced_files");
                }
            }
        });
    }

    @Override
    protected void clearListeners() {
        final JioReplicationClient transferService = JioReplicationClient.getInstance();
        transferService.unsetDeviceDiscoveryListener(this);
        transferService.unsetClientListener(this);
        transferService.unsetUiHandler(uiHandler);
    }

    @Override
    protected Fragment createContentFragment() {
        // The fragment receives the peer name, transfer type 0 and the class list from
        // getDataClasses(true). Logging is enabled for any peer whose type is not 1.
        ArrayList<DataClassInfo> dataClassList = getDataClasses(true);
        Bundle args = new Bundle();
        args.putString("com.zenlerio.jio.jioswitch.target_group_name", peerName);
        args.putInt("com.zenlerio.jio.jioswitch.transfer_type", 0);
        args.putParcelableArrayList("com.zenlerio.jio.jioswitch.transferable_data_classes", dataClassList);
        args.putBoolean("com.zenlerio.jio.jioswitch.logging_enabled", peerType != 1);
        return DataClassTransferFragment.newInstance(args);
    }

    /**
     * Called on every onResume, and once more just before startTransfers, so it registers this
     * activity with the replication client again each time.
     */
    protected void addListeners() {
        LOGGER.debug("SenderTransferMergeClassesActivity", "addListeners: transfer type: "+transferType);
        final JioReplicationClient transferService = JioReplicationClient.getInstance();
        transferService.setClientListener(this);
        transferService.setDeviceDiscoveryListener(this);
        transferService.setUiHandler(uiHandler);
    }


    /**
     * Blends a fresh figure with the previous estimate, weighting the fresh one 2 to 1 and
     * rounding up. The rate is in bytes per millisecond, so bytesLeft / (rate × 1000) gives
     * seconds. Example: total 10,000,000, sent 4,000,000 and rate 2000 give 6,000,000 / 2,000,000
     * = 3 s. With a previous estimate of 6, the result is (3×2 + 6) / 3 = 4.
     */
    long estimateRemainingTime(){
        long speedInKbps = getTransferRate();
        double bytesLeft =  currentDataClassTotalBytes -  currentDataClassBytesSentTemp.get();
        double downloadTime = bytesLeft /(speedInKbps * 1000.0);
        double transferTimeSec = (downloadTime * 2)+remainingTimeEstimate;
        transferTimeSec = transferTimeSec / 3;
        return (long) Math.ceil(transferTimeSec);
    }

    /**
     * The elapsed time is clamped to at least 1 ms, so getTransferRate never divides by zero, even
     * if the clock has not moved or has gone backwards. If startTime is still 0, the elapsed value
     * is the whole epoch time, which drives the rate down to its floor.
     */
    long getElapsedMillis(long startTime) {
        long now = System.currentTimeMillis();
        long elapsed = now - startTime;
        if (elapsed <= 0) { elapsed = 1; }
        return elapsed;
    }

    /**
     * Integer bytes-per-millisecond, floored at 1 so that estimateRemainingTime never divides by
     * zero. Example: 3,000,000 bytes in 1500 ms gives 2000. 500 bytes in 1000 ms gives 0, which
     * becomes 1.
     */
    long getTransferRate(){
        long speedInKbps;
        long timeElapsed = getElapsedMillis(transferStartTime);

        speedInKbps = (currentDataClassBytesSentTemp.get() /timeElapsed);
       if(speedInKbps <=0){
           speedInKbps = 1;
       }

        return speedInKbps;
    }

    void updateUIOnFileStart(long estimatedBytes) {
        // Bytes before the file's start offset are taken out of the class total, so progress and
        // the estimate count only what is left to send. Example: a 50,000 byte total with offset
        // 20,000 becomes 30,000. An offset of 0 changes nothing.
        currentDataClassTotalBytes -= estimatedBytes;
        LOGGER.info("SenderTransferMergeClassesActivity", "updateUIOnFileStart: fileStartOffset " + estimatedBytes + ", mCurrentDataClassTotalBytes " + currentDataClassTotalBytes);
        // Only the first file start after a reset stamps the clock. Later files keep the original
        // start, so the rate covers the whole class.
        if (transferStartTime == 0){
            transferStartTime =  System.currentTimeMillis();
        }
    }


    /**
     * Splits the cancel into two parts. The screen update runs on the UI thread, and the teardown
     * runs on a ThreadManager worker so the UI thread does not block on stopping the handler
     * thread and replication. The method returns without waiting for either part.
     */
    void updateUiForTransferCanceled(){
        // The preference is read once on the calling thread, and the final copy is what the UI
        // runnable sees.
        final boolean mLocalAppsAvailable = JioSwitchApplication.getIntPreference("com.zenlerio.jio.jioswitch.local_apps_sent", 0) > 0;
        LOGGER.debug("SenderTransferMergeClassesActivity", "updateUiForTransferCanceled create fragment localAppsAvailable? " + mLocalAppsAvailable);
        LOGGER.debug("SenderTransferMergeClassesActivity", "updateUiForTransferCanceled create fragment peer is android? " + (peerType == 1));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DataClassTransferFragment fragment = (DataClassTransferFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                LOGGER.debug("SenderTransferMergeClassesActivity", "updateUiForTransferCanceled: fragment "+fragment+", mIsVisible "+isVisible);
                if (fragment != null && isVisible) {
                    fragment.setAppsAvailable(mLocalAppsAvailable && peerType == 1);
                    fragment.showTransferFinished();
                    final boolean enableContinue = (selectedManagers != null && ! selectedManagers.get(8));
                    LOGGER.debug("SenderTransferMergeClassesActivity", "updateUiForTransferCanceled: enableContinue? "+enableContinue);
                    if (enableContinue) {
                        fragment.enableButton();
                    }
                }else{
                    // When the finished screen cannot be shown now, cancelledTransfer records the
                    // cancel in the base activity's field.
                    cancelledTransfer = true;
                }
            }

        });

        // The teardown runs in this order: stop the handler thread and the active manager, close
        // the transfer log, record the cancelled status, then stop replication.
        Runnable cancelledCleanupRunnable = new Runnable() {
            public void run() {
                LOGGER.debug("SenderTransferMergeClassesActivity", "updateUiForTransferCanceled: stopTransfers");
                stopTransfers();
                LOGGER.debug("SenderTransferMergeClassesActivity", "updateUiForTransferCanceled: finaliseTransferLog");
                finaliseTransferLog();
                LOGGER.debug("SenderTransferMergeClassesActivity", "updateUiForTransferCanceled: logTransferEnd");
                logTransferStatus("cancelled");
                LOGGER.debug("SenderTransferMergeClassesActivity", "updateUiForTransferCanceled: stopReplication");
                stopReplication();
                LOGGER.debug("SenderTransferMergeClassesActivity", "updateUiForTransferCanceled: done");
            }
        };
        ThreadManager.getInstance().execute(cancelledCleanupRunnable, "updateUiForTransferCanceled");
        LOGGER.debug("SenderTransferMergeClassesActivity", "updateUiForTransferCanceled: clean up called");
    }
    @Override
    public void onTransferCancel() {
        LOGGER.info("SenderTransferMergeClassesActivity", "didReceiveTransferCancel: mIsTransferring=" + isTransferring);
        if (isTransferring) {
            logTransferMessage("Cancelled during data transfer.");
        }
        isTransferring = false;
        LOGGER.debug("SenderTransferMergeClassesActivity", "didReceiveTransferCancel: transfer status = " +
                (sendingHandler == null ? "-" : sendingHandler.getTransferStatus()));
        LOGGER.debug("SenderTransferMergeClassesActivity", "didReceiveTransferCancel: handlerThread state = " +
                (handlerThread == null ? "-" : handlerThread.getState()));
        updateUiForTransferCanceled();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);

        // Without a remote device, peerName becomes an empty string, and that empty name is what
        // createContentFragment passes on.
        remoteDevice = JioClassDefinitions.getInstance().getRemotePeerDevice();
        LOGGER.debug("SenderTransferMergeClassesActivity", "onCreate: mRemoteDevice= " + remoteDevice);

        peerName = (remoteDevice == null ? "" : remoteDevice.getProfileName());

        // Saved state is restored first. When intent extras are present they are read afterwards,
        // so their item total, byte total and time estimate replace the saved ones.
        if (savedInstanceState != null) {
            totalItemsToTransfer = savedInstanceState.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
            totalBytesToTransfer = savedInstanceState.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes");
            currentDataLabel = savedInstanceState.getString("com.zenlerio.jio.jioswitch.transferable_current_data_label");
            currentDataClassBytesSent = savedInstanceState.getLong("com.zenlerio.jio.jioswitch.transferable_current_data_classes_bytes_sent");
            currentDataClassFilesSent = savedInstanceState.getInt("com.zenlerio.jio.jioswitch.transferable_current_data_classes_file_sent");
            currentDataClassTotalBytes = savedInstanceState.getLong("com.zenlerio.jio.jioswitch.transferable_current_data_classes_total_bytes");
            currentDataClassTotalCount = savedInstanceState.getInt("com.zenlerio.jio.jioswitch.transferable_current_data_classes_total");
            remainingTimeEstimate = savedInstanceState.getLong("com.zenlerio.jio.jioswitch.transferable_current_data_transfer_estimate");

            LOGGER.debug("SenderTransferMergeClassesActivity", "onCreate: from savedInstanceState mTotalItemsToTransfer=" + totalItemsToTransfer
                    + ", mTotalBytesToTransfer=" + totalBytesToTransfer
                    + ", mSkipTransferHeavyClasses? " + skipHeavyClasses);
        }

        Bundle b = getIntentExtras();
        if (b != null) {
            peerDevice = b.getParcelable("com.zenlerio.jio.jioswitch.target_device");
            LOGGER.debug("SenderTransferMergeClassesActivity", "onCreate from intent: mAllJoynPeerDevice=" + peerDevice);
            LOGGER.debug("SenderTransferMergeClassesActivity", "onCreate from intent: mPeerName=" + peerName);

            totalBytesToTransfer = b.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes");
            skipHeavyClasses = b.getBoolean("com.zenlerio.jio.jioswitch.transfer_skip", false);
            resumePossible = b.getBoolean("com.zenlerio.jio.jioswitch.transfer_resume", false);
            totalItemsToTransfer = b.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
            remainingTimeEstimate = b.getLong("com.zenlerio.jio.jioswitch.transferable_current_data_transfer_estimate");

            LOGGER.info("SenderTransferMergeClassesActivity", "onCreate: from Intent extras ... mTotalItemsToTransfer="+totalItemsToTransfer+", mRemainingTimeEstimate= "+remainingTimeEstimate);
        }

        LOGGER.info("SenderTransferMergeClassesActivity", "onCreate: ... mResumePossible? "+resumePossible);

        resumed = true;

        // A fragment is added only if the container is empty. After recreation, the restored
        // fragment is reused rather than stacked.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            Fragment fragment = createContentFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, fragment);
            ft.addToBackStack(null);
            ft.commit();
        }


        initTransferNotification(SenderTransferMergeClassesActivity.class, b, 3);
    }


    @Override
    protected void onDestroy(){
        super.onDestroy();

        LOGGER.info("SenderTransferMergeClassesActivity", "onDestroy: mIsTransferring? " + (isTransferring ? "YES" : "NO"));

        if (handlerThread != null) {
            LOGGER.info("SenderTransferMergeClassesActivity", "onDestroy: interrupt mHandlerThread");
            handlerThread.interrupt();
            handlerThread = null;
        }

        if (sendingHandler != null) {
            LOGGER.info("SenderTransferMergeClassesActivity", "onDestroy: set mSendingHandler to null");
            sendingHandler.removeCallbacksAndMessages(null);
            sendingHandler = null;
        }

        JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.local_apps_sent");

        clearListeners();


    }

    @Override
    protected void onPause(){
        super.onPause();

        LOGGER.info("SenderTransferMergeClassesActivity", "onPause: is visible? " + isVisible
                + ", mTotalItemsTransferred="+totalItemsTransferred+", mItemsTransferredInClass="+itemsTransferredInClass
                + ", mTotalItemsToTransfer=" + totalItemsToTransfer
                +" currently transferring? " + isTransferring);
        LOGGER.info("SenderTransferMergeClassesActivity", "onPause: mTransferComplete? " + transferComplete
                +", mIsHeavyDataTransferring? "+heavyDataTransferring);

        // Transfer state is saved only while a heavy class is running and the transfer is not
        // complete.
        if (! transferComplete && heavyDataTransferring) {
            saveTransferState();
        }

        if (! isFinishing()) {
            // Example: 30 items from finished classes plus 10 in the current one, out of 80, gives
            // 4000 / 80 = 50. A total of 0 gives 0 instead of a division by zero.
            int progress = (totalItemsToTransfer == 0 ? 0 : (int) (100.0 * (totalItemsTransferred + itemsTransferredInClass)) / totalItemsToTransfer);
            setNotificationProgress(progress);
        } else {
            // When the activity is finishing, the notification is not updated and the listeners
            // are removed instead.
            clearListeners();
        }

    }

    @Override
    protected void onResume(){
        super.onResume();

        LOGGER.info("SenderTransferMergeClassesActivity", "onResume: is visible? " + isVisible
                + ", mTotalItemsTransferred="+totalItemsTransferred+", mItemsTransferredInClass="+itemsTransferredInClass
                + ", mTotalItemsToTransfer="+ totalItemsToTransfer
                + " currently transferring? " + isTransferring);

        resumed = true;

        addListeners();

        // The log reads a null static dataClasses as a sign that the process was killed, so the
        // break screen is shown instead of restarting.
        if (com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity.dataClasses == null) {
            LOGGER.info("SenderTransferMergeClassesActivity", "onResume: sDataClasses == null transfer was interrupted may be App is killed by process ");
            updateUIForTransferBreak();
            return;
        }

        if (isTransferFinished()) {
            LOGGER.info("SenderTransferMergeClassesActivity", "onResume: transfer was cancelled");
            updateUiForTransferCanceled();
        }else if (isTransferInterrupted()) {
            LOGGER.info("SenderTransferMergeClassesActivity", "onResume: transfer was interrupted");
            isTransferring = false;
            updateUIForTransferBreak();
        } else {

            LOGGER.debug("SenderTransferMergeClassesActivity", "onResume: transferring? " + isTransferring + ", mHandlerThread: " + handlerThread);
            if (handlerThread == null) {
                // start the transfers
                LOGGER.debug("SenderTransferMergeClassesActivity", "onResume: start transfers");
                addListeners();
                startTransfers();
            } else if (isTransferComplete()) {
                LOGGER.debug("SenderTransferMergeClassesActivity", "onResume: transfer is complete");
                finaliseTransferLog();
                updateUIForTransferComplete();
                signalReceiverToComplete();
            } else {
                LOGGER.error("SenderTransferMergeClassesActivity", "onResume: existing handler thread and not transfer complete .. what state?");
            }
        }

    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        LOGGER.info("SenderTransferMergeClassesActivity", "onSaveInstanceState: mIsTransferring? "+isTransferring);

        outState.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", totalItemsToTransfer);
        outState.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", totalBytesToTransfer);
        outState.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_transferred", totalItemsTransferred);
        outState.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_transferred_in_class", itemsTransferredInClass);

        outState.putString("com.zenlerio.jio.jioswitch.transferable_current_data_label", currentDataLabel);
        outState.putLong("com.zenlerio.jio.jioswitch.transferable_current_data_classes_bytes_sent", currentDataClassBytesSent);
        outState.putInt("com.zenlerio.jio.jioswitch.transferable_current_data_classes_file_sent", currentDataClassFilesSent);
        outState.putLong("com.zenlerio.jio.jioswitch.transferable_current_data_classes_total_bytes", currentDataClassTotalBytes);
        outState.putInt("com.zenlerio.jio.jioswitch.transferable_current_data_classes_total", currentDataClassTotalCount);
        long transferTimeEstimate = remainingTimeEstimate;
        outState.putLong("com.zenlerio.jio.jioswitch.transferable_current_data_transfer_estimate", transferTimeEstimate);
    }

    @Override
    protected void stopTransfers() {

        LOGGER.debug("SenderTransferMergeClassesActivity", "stopTransfers: mHandlerThread: "+handlerThread+" state:"+(handlerThread == null ? "-" : handlerThread.getState().name())+", mSendingHandler: "+sendingHandler);
        // The stop message is sent only while the thread is alive. A quit looper would never
        // handle it.
        if (sendingHandler != null) {
            LOGGER.debug("SenderTransferMergeClassesActivity", "stopTransfers: mSendingHandler.mActiveDataManager: "+sendingHandler.getActiveDataManager());

            // 2 = stop transfer
            final Message stopMessage = sendingHandler.obtainMessage(2);
            LOGGER.debug("SenderTransferMergeClassesActivity", "stopTransfers: stopMessage "+stopMessage);

            // only send the stop message while the handler thread is still alive
            boolean sent = false;
            try {
                if (handlerThread != null && handlerThread.isAlive()) {
                    sent = sendingHandler.sendMessage(stopMessage);
                }
                LOGGER.debug("SenderTransferMergeClassesActivity", "stopTransfers: cancelMessage sent? "+sent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Also cancels directly from the calling thread. Case 1 runs transfer() synchronously,
            // so a queued stop message cannot be handled until that call returns.
            sendingHandler.stopActiveDataManager();
        }

        if (handlerThread != null) {

            LOGGER.debug("SenderTransferMergeClassesActivity", "stopTransfers: mHandlerThread is alive? " + handlerThread.isAlive());
            boolean stopped = false;
            // Before API 18, quit() drops pending messages. quitSafely() still handles messages
            // already due, such as the stop message sent above, before the looper exits.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                stopped = handlerThread.quit();
            } else {
                stopped = handlerThread.quitSafely();
            }
            LOGGER.debug("SenderTransferMergeClassesActivity", "stopTransfers: quit mHandlerThread? " + stopped);

        }

        isTransferring = false;
        JioSwitchApplication.markAppIdle();
    }

    @Override
    public void onTransferCompleteConfirmed() {

        LOGGER.debug("SenderTransferMergeClassesActivity", "didReceiveTransferCompleteConfirmed");
        if (transferComplete) {
            stopReplication();
        }
        clearListeners();
        sendTransferLog();
    }

    @Override
    public void onTransferComplete() {

        isTransferring = false;

        handler.post(new Runnable() {
            @Override
            public void run() {
                DataClassTransferFragment fragment = (DataClassTransferFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                LOGGER.debug("SenderTransferMergeClassesActivity", "didReceiveTransferComplete: fragment? "+fragment+", mIsVisible? "+isVisible);
                if (fragment != null && isVisible) {
                    LOGGER.debug("SenderTransferMergeClassesActivity", "didReceiveTransferComplete: enable button");
                    fragment.enableButton();
                }
            }
        });

        LOGGER.debug("SenderTransferMergeClassesActivity", "didReceiveTransferComplete: stop replication .. mTransferComplete? "+transferComplete);
    }

    @Override
    public void updatePeerConnectionStatus(Bundle args) {
        // A missing status reads as -1 and falls to the default case. Only status 5 acts, and only
        // while a transfer is running, by showing the break screen.
        int status = args.getInt("CONNECTION STATUS", -1);
        LOGGER.debug("SenderTransferMergeClassesActivity", "updatePeerConnectionStatus: connectionStatus " + status);
        switch (status) {
            case 3: {
                LOGGER.debug("SenderTransferMergeClassesActivity", "updatePeerConnectionStatus: DEVICES CONNECTED");
                break;
            }

            case 4: {
                LOGGER.debug("SenderTransferMergeClassesActivity", "updatePeerConnectionStatus: NOT CONNECTED .. mTransferComplete? "+transferComplete+", mIsTransferring? "+isTransferring+", mCancelledTransfer? "+cancelledTransfer);
                break;
            }

            case 5: {
                LOGGER.error("SenderTransferMergeClassesActivity", "updatePeerConnectionStatus: CONNECTION_FAILED .. mTransferComplete? "+transferComplete+", mIsTransferring? "+isTransferring+", mCancelledTransfer? "+cancelledTransfer);
                if (isTransferring) {
                    updateUIForTransferBreak();
                }
                break;
            }

            default: {
                break;
            }
        }
    }


    @Override
    public void onActiveChanged(boolean active) {
    }

    @Override
    public void transferClassItemProgress(final int dataType, int numFilesTransferred) {
        itemsTransferredInClass = numFilesTransferred;
        updateItemCount(dataType, numFilesTransferred);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isManagerFinished(dataType)) {
                    DataClassTransferFragment fragment = (DataClassTransferFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    int percent = getPercent(itemsTransferredInClass, currentDataClassTotalCount);
                    if (fragment != null && isVisible) {
                        String itemsProgress = getProgressTextForCounts(itemsTransferredInClass, currentDataClassTotalCount);
                        fragment.showProgressState(percent, itemsProgress, currentDataLabel,true);
                        fragment.refreshItem(dataType);
                    } else {
                        setNotificationProgress(percent);
                    }
                }
            }
        });

        logItemCount(dataType, numFilesTransferred);
        logTransferItemCompleted(dataType, numFilesTransferred);
    }

    @Override
    public void onButtonPressed(final Button button) {
        LOGGER.debug("SenderTransferMergeClassesActivity", "button pressed: " + button);
        // The button is identified by its string resource tag. Anything not listed here goes to
        // the base activity.
        switch (getButtonTag(button)) {

            // On connection loss, the receiver is signalled before the local cancel. The
            // broken-transfer and hotspot cases below skip that signal.
            case R.string.dialog_connection_loss_ok_button: {
                logTransferMessage("Connection lost during data transfer.");
                signalReceiverToStop();
                updateUiForTransferCanceled();
                break;
            }

            case R.string.dialog_broken_transfer_ok_button: {
                LOGGER.info("SenderTransferMergeClassesActivity", "dialog_broken_transfer_ok_button");
                logTransferMessage("Break during data transfer.");
                updateUiForTransferCanceled();
                break;
            }

            case R.string.dialog_hotspot_failure_button: {
                LOGGER.info("SenderTransferMergeClassesActivity", "onButtonPressed: dialog_hotspot_failure_button");
                logTransferMessage("HotSpot failed.");
                updateUiForTransferCanceled();
                break;
            }

            // The cancel button only opens the confirm dialog. The transfer is cancelled by the
            // dialog's cancel button, handled below.
            case R.string.button_cancel: {
                LOGGER.debug("SenderTransferMergeClassesActivity", "ask user if they really want to cancel the transfer?");
                showTransferCancelDialog();
                break;
            }

            case R.string.dialog_cancel_transfer_continue_button:
            case R.string.exit_confirm_no: {
                LOGGER.info("SenderTransferMergeClassesActivity", "continue transfer - do nothing, the transfer will continue");
                break;
            }

            case R.string.dialog_cancel_transfer_cancel_button: {
                eventSender.sendEvents(getResources().getStringArray(R.array.sender_transfer_cancel), getApplicationContext());
                LOGGER.error("SenderTransferMergeClassesActivity", "cancel transfer");
                logTransferMessage("Cancelled during data transfer.");
                // The receiver is signalled before the local teardown in updateUiForTransferCanceled
                // starts.
                signalReceiverToStop();
                updateUiForTransferCanceled();
                break;
            }

            case R.string.button_done: {
                // The result of shouldShowRatingPrompt decides the in-progress flag. The local transfer is then
                // stopped before the receiver is told to stop, and exitApp comes last.
                if(shouldShowRatingPrompt()){
                    JioSwitchApplication.setInProgress(true);
                }else{
                    JioSwitchApplication.setInProgress(false);
                }
                LOGGER.info("SenderTransferMergeClassesActivity", "user is DONE with transfer");
                eventSender.sendEvents(getResources().getStringArray(R.array.sender_transfer_done), getApplicationContext());
                stopTransfers();
                signalReceiverToStop();
                exitApp(false);
                break;
            }

            // Continue sends the log and exits without stopping transfers or signalling the
            // receiver.
            case R.string.button_continue: {
                LOGGER.info("SenderTransferMergeClassesActivity", "user wants to CONTINUE");
                sendTransferLog();
                exitApp(false);
                break;
            }

            // Same teardown as Done, without the in-progress flag or analytics events.
            case R.string.exit_confirm_yes: {
                LOGGER.debug("SenderTransferMergeClassesActivity", "exit app");
                stopTransfers();
                signalReceiverToStop();
                exitApp(false);
                break;
            }

            default: {
                LOGGER.info("SenderTransferMergeClassesActivity", "falling through to default behaviour");
                super.onButtonPressed(button);
            }

        }
    }

    @Override
    public void transferClassStatus(final int dataType, final String status) {
        LOGGER.debug("SenderTransferMergeClassesActivity", "transferClassStatus("+dataType+","+status+")");
        handler.post(new Runnable() {
            @Override
            public void run() {
                DataClassTransferFragment fragment = (DataClassTransferFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                LOGGER.debug("SenderTransferMergeClassesActivity", "transferClassStatus("+dataType+","+status+") fragment "+fragment+", mIsVisible "+isVisible);
                if (fragment != null && isVisible) {
                    fragment.setItemStatus(dataType, status);
                }
            }
        });
    }


    @Override
    protected void onConfirmedConnection(Bundle args) {

        PeerDevice peerDevice = getPeerDevice(args);
        LOGGER.info("SenderTransferMergeClassesActivity", "receivedConfirmedConnection: peerDevice " + peerDevice);

        Toast.makeText(this, "Connection re-established to " + peerDevice.getWifiDirectNameValue(), Toast.LENGTH_SHORT).show();
        LOGGER.error("SenderTransferMergeClassesActivity", "receivedConfirmedConnection: START RESUMING TRANSFER NOW .. mIsTransferring? " + isTransferring
                + ", mTransferType " + transferType);
        LOGGER.info("SenderTransferMergeClassesActivity", "receivedConfirmedConnection: sDataClasses " + com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity.dataClasses);
        LOGGER.info("SenderTransferMergeClassesActivity", "receivedConfirmedConnection: sTransferManagers " + com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity.transferManagers);
        LOGGER.info("SenderTransferMergeClassesActivity", "receivedConfirmedConnection: sSelectedManagers " + com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity.selectedManagers);

        LOGGER.info("SenderTransferMergeClassesActivity", "receivedConfirmedConnection: mTotalBytesToTransfer .. " + totalBytesToTransfer);
        LOGGER.info("SenderTransferMergeClassesActivity", "receivedConfirmedConnection: mTotalItemsToTransfer .. " + totalItemsToTransfer);
        LOGGER.info("SenderTransferMergeClassesActivity", "receivedConfirmedConnection: mTransferComplete? .. " + transferComplete);
        LOGGER.info("SenderTransferMergeClassesActivity", "receivedConfirmedConnection: mTotalItemsTransferred .. " + totalItemsTransferred);
        LOGGER.info("SenderTransferMergeClassesActivity", "receivedConfirmedConnection: mTotalBytesTransferred .. " + totalBytesTransferred);
        LOGGER.info("SenderTransferMergeClassesActivity", "receivedConfirmedConnection: mCurrentDataClassTotalCount .. " + currentDataClassTotalCount);
        LOGGER.info("SenderTransferMergeClassesActivity", "receivedConfirmedConnection: mCurrentDataClassBytesSent .. " + currentDataClassBytesSent);
        LOGGER.info("SenderTransferMergeClassesActivity", "receivedConfirmedConnection: mCurrentDataClassTotalBytes .. " + currentDataClassTotalBytes);
        LOGGER.info("SenderTransferMergeClassesActivity", "receivedConfirmedConnection: mCurrentDataClass .. " + currentDataClass +" ["+currentDataLabel+"]");

        LOGGER.info("SenderTransferMergeClassesActivity", "receivedConfirmedConnection: mHandlerThread .. " + handlerThread+ " is alive? "+ (handlerThread == null ? "-" : handlerThread.isAlive()));
        LOGGER.info("SenderTransferMergeClassesActivity", "receivedConfirmedConnection: mSendingHandler .. " + sendingHandler+" transfer status "+ (sendingHandler != null ? sendingHandler.getTransferStatus() : "-"));

        if(isManagerFinished(currentDataClass)) {
            LOGGER.info("SenderTransferMergeClassesActivity", "receivedConfirmedConnection: will resume sending light class");
            DataManager currentDataManager = (sendingHandler == null ? null : sendingHandler.getActiveDataManager());
            LOGGER.info("SenderTransferMergeClassesActivity", "receivedConfirmedConnection: currentDataManager .. " + currentDataManager);
            final JioReplicationClient transferService = JioReplicationClient.getInstance();
            transferService.resumeTransfer();
        } else{
            LOGGER.info("SenderTransferMergeClassesActivity", "receivedConfirmedConnection: will wait for heavy class resume to be requested by receiver side");

        }

    }

    @Override
    public void transferStartForFile(int dataType, String fileName, final long startOffset, long fileSize) {
        LOGGER.info("SenderTransferMergeClassesActivity", "transferStartForFile(" + dataType + "," + fileName + "," + startOffset + "," + fileSize
                + ") mCurrentDataClassBytesSent " + currentDataClassBytesSent
                + ", mCurrentDataClassBytesSentTemp " + currentDataClassBytesSentTemp.get());
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateUIOnFileStart(startOffset);
            }
        });
    }

    @Override
    public void transferCompleteForDataClass(int dataType,int result){
        LOGGER.debug("SenderTransferMergeClassesActivity", "transferCompleteForDataClass(" + dataType + ","+result+")");

        totalItemsTransferred += itemsTransferredInClass;
        LOGGER.debug("SenderTransferMergeClassesActivity", "transferCompleteForDataClass(" + dataType + ","+result+") mTotalItemsTransferred="+totalItemsTransferred);

        LOGGER.debug("SenderTransferMergeClassesActivity", "transferCompleteForDataClass: dataType "+dataType+", there are "+ (com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity.transferManagers == null ? "-" : String.valueOf(com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity.transferManagers.size()))+" transfer managers");

        if (result == 3 || com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity.transferManagers == null) {
            signalReceiverToStop();
        } else {
            startNextTransfer();
        }
    }

    @Override
    public void transferCompleteForFile(int dataType, String fileName, long fileSize) {
        // A file from a new data type restarts the per-class file and byte counts, so those
        // counters always belong to currentDataClass.
        if (dataType != currentDataClass) {
            currentDataClass = dataType;
            currentDataClassFilesSent = 0;
            currentDataClassBytesSent = 0;
        }
        ++currentDataClassFilesSent;
        // Example: files of 1000 and then 500 bytes in the same class leave 1500 here. The
        // progress post sends that figure, and transferByteProgress adds in-flight bytes on top of
        // it.
        currentDataClassBytesSent += fileSize;
        totalBytesTransferred += fileSize;
        updateDataClass(dataType, currentDataClassFilesSent, currentDataClassBytesSent);

        LOGGER.debug("SenderTransferMergeClassesActivity", "transferCompleteForFile("+dataType+","+fileSize+") mCurrentDataClassFilesSent="+currentDataClassFilesSent+", mTotalItemsTransferred="+totalItemsTransferred);
        LOGGER.debug("SenderTransferMergeClassesActivity", "transferCompleteForFile("+dataType+","+fileSize+") mCurrentDataClassBytesSent="+currentDataClassBytesSent+", mTotalBytesTransferred="+totalBytesTransferred);

        postTransferProgress(currentDataClassBytesSent);
    }

    @Override
    public void transferByteProgress(int dataType, long sent) {
        // The byte count recorded by transferCompleteForFile plus the reported sent value gives the running
        // figure for the percent and the estimate. getAndSet returns the old figure in the same
        // step, for the progress check below.
        long prev = this.currentDataClassBytesSentTemp.getAndSet(currentDataClassBytesSent+sent);

        // Once the running figure reaches the class total, the estimate is set to 0. Below the
        // total, it is recomputed only when the figure grew, so a repeated report keeps the
        // previous estimate. Example: 1500 recorded plus 200 sent gives 1700.
        if(this.currentDataClassBytesSentTemp.get() < currentDataClassTotalBytes) {
            if(prev < this.currentDataClassBytesSentTemp.get()) {   // progress has been made
                remainingTimeEstimate = estimateRemainingTime();
            }
        }else{
            remainingTimeEstimate = 0;
        }
        postTransferProgress(this.currentDataClassBytesSentTemp.get());
    }


    /**
     * A Handler on handlerThread's looper that owns the active DataManager. Message 1 attaches a
     * manager and runs its transfer synchronously on this thread. Message 2 cancels and detaches
     * it. Because transfer() blocks the looper, stopActiveDataManager is also offered for
     * cancelling from another thread.
     */
    private class SendingHandler extends Handler
    {
        /**
         * Replaced by each start message and nulled by a stop message. stopActiveDataManager and
         * the status getters also read it from other threads.
         */
        private DataManager activeDataManager = null;
        private final JioReplicationClient transferService = JioReplicationClient.getInstance();
        /**
         * The activity itself. Each manager gets it before transfer() runs, so every callback
         * arrives on this class.
         */
        private TransferCallback listener;

        SendingHandler(Looper looper, TransferCallback listener) {
            super(looper);
            LOGGER.debug("SenderTransferMergeClassesActivity", "SendingHandler: looper="+looper);
            this.listener = listener;
            LOGGER.debug("SenderTransferMergeClassesActivity", "SendingHandler: mListener="+this.listener);
        }

        /**
         * Cancels whatever manager is active without going through the message queue. Unlike
         * message 2, it leaves the listener and the client's data type in place.
         */
        void stopActiveDataManager() {
            LOGGER.info("SenderTransferMergeClassesActivity", "SendingHandler.stopActiveDataManager: "+activeDataManager);
            if (activeDataManager != null) {
                activeDataManager.cancelTransfer();
            }
            isTransferring = false;

            LOGGER.info("SenderTransferMergeClassesActivity", "SendingHandler.stopActiveDataManager: DONE?");
        }

        public DataManager getActiveDataManager() {
            return activeDataManager;
        }

        public int getTransferStatus() {
            // Returns -1 when no manager is active. Otherwise it returns the manager's own
            // transferStatus.
            if (activeDataManager == null) { return -1; }
            return activeDataManager.transferStatus;
        }

        @Override
        public void handleMessage(Message msg)
        {
            LOGGER.debug("SenderTransferMergeClassesActivity", "SendingHandler.handleMessage: msg.what="+msg.what+", msg.obj="+msg.obj);
            switch (msg.what) {

                // start transfer
                case 1: {
                    // Messages with a null or wrong-type obj are logged and dropped. Because this
                    // returns early, the transferComplete check at the end is skipped for them.
                    if (msg.obj == null || ! (msg.obj instanceof DataManager)) {
                        LOGGER.error("SenderTransferMergeClassesActivity", "SendingHandler.handleMessage: INVALID message .. msg.what="+msg.what+", msg.obj="+msg.obj);
                        return;
                    }

                    DataManager dataManager = (DataManager) msg.obj;
                    LOGGER.debug("SenderTransferMergeClassesActivity", "SendingHandler.handleMessage: new data manager "+dataManager);

                    LOGGER.debug("SenderTransferMergeClassesActivity", "SendingHandler.handleMessage: active data manager "+activeDataManager);
                    LOGGER.debug("SenderTransferMergeClassesActivity", "SendingHandler.handleMessage: mListener "+listener);

                    // Moving to a different manager first detaches the old one and clears its type
                    // on the client, so its callbacks stop reaching the activity. Sending the same
                    // manager again keeps its listener.
                    if (activeDataManager != null && ! dataManager.equals(activeDataManager) ) {
                        activeDataManager.setListener(null);
                        transferService.clearDataType(activeDataManager.getDataType());
                    }

                    // The listener and the client's current type are set before transfer() starts,
                    // so callbacks from the first file onward are delivered.
                    dataManager.setListener(listener);
                    transferService.setCurrentDataType(dataManager.getDataType());
                    activeDataManager = dataManager;
                    LOGGER.debug("SenderTransferMergeClassesActivity", "SendingHandler.handleMessage: now active data manager "+activeDataManager);
                    isTransferring = true;

                    LOGGER.debug("SenderTransferMergeClassesActivity", "SendingHandler.handleMessage: transfer to start for "+activeDataManager);
                    // Blocks this thread until the manager returns. Any stop message queued
                    // meanwhile waits behind it.
                    activeDataManager.transfer();
                    LOGGER.debug("SenderTransferMergeClassesActivity", "SendingHandler.handleMessage: transfer finished for "+activeDataManager);
                    LOGGER.debug("SenderTransferMergeClassesActivity", "SendingHandler.handleMessage: transfer finished? "+activeDataManager.isFinished());

                    // The type is cleared on the client only when the manager finished. An
                    // unfinished or interrupted manager stays registered as the current type.
                    if (activeDataManager.isFinished()) {
                        LOGGER.debug("SenderTransferMergeClassesActivity", "SendingHandler.handleMessage: transfer done for "+activeDataManager+"? transfer status = "+activeDataManager.transferStatus+", remove listener?");
                        transferService.clearDataType(activeDataManager.getDataType());
                    }
                    break;
                }

                // stop transfer
                case 2: {
                    LOGGER.debug("SenderTransferMergeClassesActivity", "SendingHandler.handleMessage: STOP "+msg.obj+" .. "+activeDataManager);
                    // With no active manager, a stop message does nothing.
                    if (activeDataManager != null) {
                        activeDataManager.cancelTransfer();
                        LOGGER.debug("SenderTransferMergeClassesActivity", "SendingHandler.handleMessage: set listener to NULL for " + activeDataManager);
                        activeDataManager.setListener(null);
                        LOGGER.debug("SenderTransferMergeClassesActivity", "SendingHandler.handleMessage: transfer cancelled for " + activeDataManager + "? transfer status = " + activeDataManager.transferStatus);
                        transferService.cancelTransfer();
                        LOGGER.debug("SenderTransferMergeClassesActivity", "SendingHandler.handleMessage: transfers stopped? " + activeDataManager.transferStatus);
                        transferService.clearDataType(activeDataManager.getDataType());
                        activeDataManager = null;
                    }
                    break;
                }

                default: {
                    LOGGER.error("SenderTransferMergeClassesActivity", "SendingHandler.handleMessage: UNKNOWN action type "+msg.what);
                }
            }
            // Runs after every handled message. Once the transfer is complete it overrides the
            // true value that case 1 sets.
            if (transferComplete) {
                isTransferring = false;
            }
            LOGGER.debug("SenderTransferMergeClassesActivity", "SendingHandler.handleMessage: transferring? "+isTransferring+", transfer complete? "+transferComplete);
        }

    }

}
