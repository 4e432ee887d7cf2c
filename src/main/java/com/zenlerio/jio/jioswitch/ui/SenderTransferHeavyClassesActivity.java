/*
 * Sends the selected data classes to a peer one class at a time, and mirrors progress into a
 * fragment and a notification. onResume starts a HandlerThread and a SendingHandler.
 * startNextTransfer then queues a message whose what field is the current class index. The handler
 * picks the matching DataManager and starts it, or reports the class complete at once when it has
 * nothing left or is not selected. Each transferCompleteForDataClass call advances
 * currentDataClassIndex and then queues the next index, finishes the session when the index
 * reaches the number of transfer managers, or cancels on status 3. Cancel, error and
 * connection-loss paths arrive through button presses and listener callbacks, several of them
 * ending in stopTransfers, and they share the transfer state inherited from the base activity.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.b.m;
import android.widget.Button;

import com.zenlerio.jio.jiocore.ConnectionListener;
import com.zenlerio.jio.jiocore.CoreConnectionManager;
import com.zenlerio.jio.jiocore.CoreEventListener;
import com.zenlerio.jio.jiocore.device.PeerDevice;
import com.zenlerio.jio.jiocore.transfer.DataManager;
import com.zenlerio.jio.jiocore.transfer.TransferDataListener;
import com.zenlerio.jio.jiocore.utils.AppLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.data.DataClassItem;
import com.zenlerio.jio.jioswitch.ui.fragments.BackPressConsumer;
import com.zenlerio.jio.jioswitch.ui.fragments.ButtonEventHolder;
import com.zenlerio.jio.jioswitch.ui.fragments.DialogCallbacks;
import com.zenlerio.jio.jioswitch.ui.fragments.ProgressFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.TransferFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class SenderTransferHeavyClassesActivity extends BaseTransferActivity implements ProgressFragment.Listener,
        DialogCallbacks.ItemSelectCallback, ButtonEventHolder.ButtonEventListener, BackPressConsumer.BackPressListener {
    private static final AppLogger logger;
    /**
     * Data classes from getTransferringDataClasses(true). They are built in onCreate and handed to
     * the fragment as a parcelable list in createFragment, so this must be filled before the
     * fragment is created.
     */
    private ArrayList<DataClassItem> transferringDataClasses;
    private String peerName;
    /**
     * When true, onResume starts no transfer and shows the skipped state, and onPause shows no
     * transfer notification. It is restored from saved state or from intent extras.
     */
    private boolean skipHeavyClasses;
    /**
     * Position of the class being sent, in the array order of the transferManagers keys. It is
     * reset to 0 in startTransfers, increased once per finished class, and passed as the what
     * field of every handler message.
     */
    private int currentDataClassIndex;
    /**
     * Handler bound to transferThread's looper. It is null until startTransfers runs and is set
     * back to null in onDestroy.
     */
    private SendingHandler sendingHandler;
    /**
     * Also serves as the started marker. onResume starts transfers only while this is null, and
     * treats a non-null thread with isTransferring false as a finished run.
     */
    protected HandlerThread transferThread;
    private int currentDataClass;
    /**
     * Counter reported in the logs next to totalItemsToTransfer.
     */
    private int transferredFiles;
    /**
     * Set by updateUIForTransferComplete. While it is true, onPause shows no transfer notification
     * and onTransferError no longer shows the interrupted dialog.
     */
    protected boolean transferComplete;
    /**
     * Base for the notification percentage; updateByteProgress adds the current class's bytes to
     * it.
     */
    private long transferredBytes;

    /** Runs the transfer of each data class on the transfer thread, one message per data class index. */
    private class SendingHandler extends Handler {
        /**
         * Manager of the class currently or last started. It is kept after a class ends so a later
         * cancel or start message can detach its listener and drop its transfer type, and
         * stopTransfers also reads it directly.
         */
        protected DataManager dataManager;
        /**
         * Listener attached to each manager before it starts; startTransfers passes the activity
         * itself.
         */
        protected TransferDataListener listener;

        public SendingHandler(Looper looper, TransferDataListener listener) {
            super(looper);
            this.listener = listener;
            logger.debug("SenderTransferHeavyClassesActivity", "SendingHandler: mListener=" + this.listener);
        }

        @Override
        public void handleMessage(Message msg) {
            logger.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: msg.what=" + msg.what + ", msg.arg1=" + msg.arg1 + ", msg.arg2=" + msg.arg2);
            CoreConnectionManager coreManager = CoreConnectionManager.getInstance();
            int transferType;
            // Cancel stops the manager and detaches the listener so the activity gets no more
            // callbacks from it. It then cancels file transfers in the core manager and drops this
            // class's transfer type. Nothing happens when no class has been started yet.
            if (msg.arg1 == 3) {
                logger.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: CANCEL " + this.dataManager);
                if (this.dataManager != null) {
                    this.dataManager.cancelTransfer();
                    logger.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: set listener to NULL for " + this.dataManager);
                    this.dataManager.setListener((TransferDataListener) null);
                    logger.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: transfer cancelled for " + this.dataManager + "? transfer status = " + this.dataManager.transferStatus);
                    coreManager.cancelFileTransfers();
                    logger.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: file transfers cancelled? " + this.dataManager.transferStatus);
                    transferType = this.dataManager.getDataType();
                    coreManager.removeTransferType(transferType);
                }
            }
            // The start branch is skipped entirely when transferManagers is null.
            if (msg.arg2 == 1 && transferManagers != null) {
                logger.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: START mActiveDataManager=" + this.dataManager);
                // Before switching classes, the previous manager is detached and its type
                // unregistered from the core manager, so only the new class stays registered.
                if (this.dataManager != null) {
                    this.dataManager.setListener((TransferDataListener) null);
                    coreManager.removeTransferType(this.dataManager.getDataType());
                }
                int dataType;
                logger.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: sSelectedManagers=" + selectedManagers);
                // The index maps to a data type through the array order of the key set. With keys
                // ordered as {5, 7, 9}, a message with what 1 selects data type 7.
                Object[] dataTypes = transferManagers.keySet().toArray();
                logger.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: available dataTypes=" + Arrays.deepToString(dataTypes));
                // An index past the end only logs a warning. No completion callback runs, so the
                // chain of classes stops there.
                if (msg.what < dataTypes.length) {
                    dataType = ((Integer) dataTypes[msg.what]).intValue();
                    logger.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: index=" + msg.what + ", dataType=" + dataType);
                    // A type that is not selected is reported complete with status 0, so the index
                    // still advances and the next class is queued.
                    if (selectedManagers.get(dataType)) {
                        // Becomes the active manager, which later cancel messages and
                        // stopTransfers act on.
                        this.dataManager = transferManagers.get(dataType);
                        logger.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: mDataManager = " + this.dataManager);
                        logger.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: transferred " + this.dataManager.transferredItems + "/" + this.dataManager.totalItems + " items in this class");
                        SenderTransferHeavyClassesActivity.this.isTransferring = true;
                        // A manager with no items, or with every item already sent, is completed
                        // at once instead of started; for example, 12 of 12 items sent goes
                        // straight to the next class. transferCompleteForDataClass then runs on
                        // this thread and queues the following message itself.
                        if (this.dataManager.totalItems == 0 || this.dataManager.transferredItems == this.dataManager.totalItems) {
                            logger.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: transferCompleteForDataClass " + dataType);
                            SenderTransferHeavyClassesActivity.this.transferCompleteForDataClass(dataType, 0);
                        } else {
                            // The listener is attached and the type registered before
                            // startTransfer, so the core manager knows the type and the activity
                            // receives callbacks from the first item.
                            this.dataManager.setListener(this.listener);
                            transferType = this.dataManager.getDataType();
                            coreManager.addTransferType(transferType);
                            logger.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: transfer to start for " + this.dataManager);
                            this.dataManager.startTransfer();
                            logger.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: transfer started for " + this.dataManager);
                            logger.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: transfer finished? " + this.dataManager.isTransferFinished());
                            // If the manager reports finished right after startTransfer returns,
                            // its type is unregistered here.
                            if (this.dataManager.isTransferFinished()) {
                                logger.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: transfer done for " + this.dataManager + "? transfer status = " + this.dataManager.transferStatus + ", remove listener?");
                                coreManager.removeTransferType(this.dataManager.getDataType());
                            }
                        }
                    } else {
                        logger.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage() dataType: " + dataType + " not selected - mark transfer as complete");
                        SenderTransferHeavyClassesActivity.this.transferCompleteForDataClass(dataType, 0);
                    }
                } else {
                    logger.warning("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: PROBLEM we don't have this dataType!!");
                    logger.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage() dataType:" + msg.what);
                    logger.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage() dataTypes:" + Arrays.deepToString(dataTypes));
                }
            }
        }

        /**
         * Returns the active manager's status, or -1 when no class has been started.
         */
        public int getTransferStatus() {
            return this.dataManager != null ? this.dataManager.transferStatus : -1;
        }
    }

    static {
        logger = AppLogger.getInstance();
    }

    /**
     * Passes the log tag to the base activity and starts the index and counters at zero.
     */
    public SenderTransferHeavyClassesActivity() {
        super("SenderTransferHeavyClassesActivity");
        this.currentDataClassIndex = 0;
        this.transferredFiles = 0;
        this.transferredBytes = 0;
    }

    @Override
    protected m createFragment() {
        logger.debug("SenderTransferHeavyClassesActivity", "createFragment: transferringDataClassArrayList=" + this.transferringDataClasses);
        Bundle args = new Bundle();
        args.putInt("com.zenlerio.jio.jioswitch.transfer_type", 0);
        args.putInt("com.zenlerio.jio.jioswitch.transfer_class", 1);
        args.putString("com.zenlerio.jio.jioswitch.target_group_name", this.peerName);
        args.putBoolean("com.zenlerio.jio.jioswitch.logging_enabled", peerPlatform != 1);
        args.putParcelableArrayList("com.zenlerio.jio.jioswitch.transferable_data_classes", this.transferringDataClasses);
        return TransferFragment.newInstance(args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("SenderTransferHeavyClassesActivity", "onCreate");
        logger.debug("SenderTransferHeavyClassesActivity", "onCreate: mRemoteDevice:" + remoteDevice);
        logger.debug("SenderTransferHeavyClassesActivity", "onCreate: sDataClasses:" + dataClasses);
        logger.debug("SenderTransferHeavyClassesActivity", "onCreate: sTransferManagers:" + transferManagers);
        logger.debug("SenderTransferHeavyClassesActivity", "onCreate: sSelectedManagers:" + selectedManagers);
        setContentView(R.layout.activity_fragment);
        // A transfer session is opened only when none is active; onDestroy closes it.
        if (!isTransferSessionActive()) {
            JioSwitchApplication.startTransferSession();
        }
        // Saved state is read first and intent extras after, so when both exist the extras win for
        // the totals and the skip flag.
        if (savedInstanceState != null) {
            totalItemsToTransfer = savedInstanceState.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
            totalBytesToTransfer = savedInstanceState.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes");
            this.skipHeavyClasses = savedInstanceState.getBoolean("com.zenlerio.jio.jioswitch.transfer_skip", false);
            logger.debug("SenderTransferHeavyClassesActivity", "onCreate: from savedInstanceState mTotalItemsToTransfer=" + totalItemsToTransfer + ", mTotalBytesToTransfer=" + totalBytesToTransfer + ", mSkipTransferHeavyClasses? " + this.skipHeavyClasses);
        }
        Bundle extras = getIntentExtras();
        if (extras != null) {
            // The peer device and its label come only from the extras, not from saved state.
            peerDevice = (PeerDevice) extras.getParcelable("com.zenlerio.jio.jioswitch.target_device");
            logger.debug("SenderTransferHeavyClassesActivity", "onCreate: from extras mAllJoynPeerDevice=" + this.peerDevice);
            this.peerName = extras.getString("com.zenlerio.jio.jioswitch.target_device_label");
            logger.debug("SenderTransferHeavyClassesActivity", "onCreate: from extras mPeerName=" + this.peerName);
            totalItemsToTransfer = extras.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
            totalBytesToTransfer = extras.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes");
            this.skipHeavyClasses = extras.getBoolean("com.zenlerio.jio.jioswitch.transfer_skip", false);
            logger.debug("SenderTransferHeavyClassesActivity", "onCreate: from extras mTotalItemsToTransfer=" + totalItemsToTransfer + ", mTotalBytesToTransfer=" + totalBytesToTransfer + ", mSkipTransferHeavyClasses? " + this.skipHeavyClasses);
        }
        setActivityClass(getClass());
        // Must run before createFragment, whose arguments carry this list.
        this.transferringDataClasses = getTransferringDataClasses(true);
        // The fragment from createFragment is added only when the lookup for fragment_container
        // returns null.
        if (u_().a((int) R.id.fragment_container) == null) {
            u_().a().a((int) R.id.fragment_container, createFragment()).a((String) null).a();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.debug("SenderTransferHeavyClassesActivity", "onResume() transferred so far: " + this.transferredFiles + "/" + totalItemsToTransfer);
        logger.debug("SenderTransferHeavyClassesActivity", "onResume() transfer so far " + this.transferredBytes + "/" + totalBytesToTransfer);
        // The notification shown in onPause is removed whenever the activity comes back to the
        // foreground.
        cancelTransferNotification();
        if (wasTransferCancelled()) {
            logger.info("SenderTransferHeavyClassesActivity", "onResume: transfer was cancelled");
            showTransferCancelled();
        } else if (wasTransferInterrupted()) {
            logger.warning("SenderTransferHeavyClassesActivity", "onResume: transfer was interrupted");
            this.isTransferring = false;
            showTransferInterrupted();
        } else if (wasHotspotLost()) {
            logger.warning("SenderTransferHeavyClassesActivity", "onResume: hotspot was lost");
            showHotspotLost();
        } else if (this.skipHeavyClasses) {
            logger.debug("SenderTransferHeavyClassesActivity", "onResume: mSkipTransferHeavyClasses: " + this.skipHeavyClasses);
            this.isTransferring = false;
            finaliseTransferLog();
            updateUIForTransferSkipped();
        } else {
            logger.debug("SenderTransferHeavyClassesActivity", "onResume: transferring? " + this.isTransferring + ", mHandlerThread: " + this.transferThread);
            // A null thread means transfers were never started in this instance, so listeners are
            // registered and the first class is queued. A live thread with isTransferring false
            // means the run ended while the activity was in the background, so completion is shown
            // and signalled now.
            if (this.transferThread == null) {
                addListeners();
                startTransfers();
            } else if (!this.isTransferring) {
                logger.debug("SenderTransferHeavyClassesActivity", "onResume() mTransferComplete");
                finaliseTransferLog();
                updateUIForTransferComplete();
                signalReceiverToComplete();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        logger.warning("SenderTransferHeavyClassesActivity", "onPause: isFinishing? " + isFinishing() + ", mIsTransferring? " + this.isTransferring);
        logger.warning("SenderTransferHeavyClassesActivity", "onPause: mTransferComplete? " + this.transferComplete + ", mSkipTransferHeavyClasses? " + this.skipHeavyClasses);
        if (!this.transferComplete && !this.skipHeavyClasses) {
            showTransferNotification();
        }
        if (isFinishing()) {
            removeListeners();
            return;
        }
        int progress;
        // Progress is a percentage of all bytes: 250 of 1000 bytes gives 25. A zero total yields 0
        // instead of dividing by zero.
        if (totalBytesToTransfer == 0) {
            progress = 0;
        } else {
            progress = (int) ((((double) this.transferredBytes) * 100.0d) / ((double) totalBytesToTransfer));
        }
        // The percentage is passed with 100 as the maximum and posted as notification 3, the same
        // id updateByteProgress uses.
        notificationBuilder.a(100, progress, false);
        notificationManager.notify(3, notificationBuilder.a());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        logger.warning("SenderTransferHeavyClassesActivity", "onSaveInstanceState: mIsTransferring? " + this.isTransferring);
        outState.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", totalItemsToTransfer);
        outState.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", totalBytesToTransfer);
        outState.putBoolean("com.zenlerio.jio.jioswitch.transfer_skip", this.skipHeavyClasses);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.warning("SenderTransferHeavyClassesActivity", "onDestroy: mIsTransferring? " + (this.isTransferring ? "YES" : "NO"));
        if (this.transferThread != null) {
            logger.info("SenderTransferHeavyClassesActivity", "onDestroy: interrupt mHandlerThread");
            this.transferThread.interrupt();
            this.transferThread = null;
        }
        if (this.sendingHandler != null) {
            logger.info("SenderTransferHeavyClassesActivity", "onDestroy: set mSendingHandler to null");
            this.sendingHandler.removeCallbacksAndMessages(null);
            this.sendingHandler = null;
        }
        JioSwitchApplication.clearFlag("com.zenlerio.jio.jioswitch.local_apps_sent");
        JioSwitchApplication.stopTransferSession();
    }

    @Override
    public void transferClassStatus(final int dataType, final String status) {
        logger.debug("SenderTransferHeavyClassesActivity", "transferClassStatus(" + dataType + "," + status + ")");
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                TransferFragment f = (TransferFragment) SenderTransferHeavyClassesActivity.this.u_().a((int) R.id.fragment_container);
                if (f != null) {
                    f.setClassStatus(dataType, status);
                }
            }
        });
    }

    @Override
    public void transferClassItemProgress(int dataType, int percentage) {
        logger.debug("SenderTransferHeavyClassesActivity", "transferClassItemProgress(" + dataType + "," + percentage + ") mCurrentDataClass=" + this.currentDataClass);
        updateItemProgress(dataType, percentage);
        updateDataClassProgress(dataType, percentage);
    }

    @Override
    public void updateByteProgress(int dataType, final long bytes, long totalBytes) {
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (((TransferFragment) SenderTransferHeavyClassesActivity.this.u_().a((int) R.id.fragment_container)) == null || !SenderTransferHeavyClassesActivity.this.activityVisible) {
                    int progress;
                    if (SenderTransferHeavyClassesActivity.this.totalBytesToTransfer == 0) {
                        progress = 0;
                    } else {
                        progress = (int) ((((double) (SenderTransferHeavyClassesActivity.this.transferredBytes + bytes)) * 100.0d) / ((double) SenderTransferHeavyClassesActivity.this.totalBytesToTransfer));
                    }
                    SenderTransferHeavyClassesActivity.this.notificationBuilder.a(100, progress, false);
                    SenderTransferHeavyClassesActivity.this.notificationManager.notify(3, SenderTransferHeavyClassesActivity.this.notificationBuilder.a());
                }
            }
        });
    }

    @Override
    public void transferCompleteForDataClass(int dataType, int status) {
        logger.debug("SenderTransferHeavyClassesActivity", "SENDING transferCompleteForDataClass(" + dataType + "," + status + ")");
        this.currentDataClassIndex++;
        logger.debug("SenderTransferHeavyClassesActivity", "SENDING transferCompleteForDataClass: mCurrentDataClassIndex is " + this.currentDataClassIndex + " of " + (transferManagers == null ? "-" : String.valueOf(transferManagers.size())) + " transfer managers");
        if (status == 3 || transferManagers == null) {
            this.isTransferring = false;
            exitTransfer();
            signalReceiverToCancel();
        } else if (this.currentDataClassIndex == transferManagers.size()) {
            this.isTransferring = false;
            finaliseTransferLog();
            cancelTransferNotification();
            updateUIForTransferComplete();
            signalReceiverToComplete();
            logger.warning("SenderTransferHeavyClassesActivity", "transferCompleteForDataClass ... stopReplication .. should wait for confirmation from receiver?");
            stopReplication();
        } else {
            // Otherwise the next index is queued; the chain of handler messages continues only
            // through this call.
            startNextTransfer();
        }
    }

    @Override
    public void onButtonPressed(Button button) {
        // Dispatches on the text resource of the pressed button; ids not listed here go to the
        // base activity.
        switch (getButtonTextId(button)) {
            case R.string.button_cancel:
                logger.warning("SenderTransferHeavyClassesActivity", "onButtonPressed: button_cancel");
                confirmCancelTransfer();
                return;
            case R.string.button_continue:
                logger.warning("SenderTransferHeavyClassesActivity", "onButtonPressed: button_continue");
                continueAfterTransfer();
                return;
            case R.string.button_exit:
                logger.warning("SenderTransferHeavyClassesActivity", "onButtonPressed:button_exit");
                exitTransfer();
                return;
            case R.string.dialog_broken_transfer_ok_button:
                logger.warning("SenderTransferHeavyClassesActivity", "onButtonPressed: dialog_broken_transfer_ok_button");
                // The broken-transfer cleanup runs only while isBrokenTransferHandled returns
                // false.
                if (!isBrokenTransferHandled()) {
                    stopTransfers();
                    recordTransferBreak("Break during media transfer.");
                    finaliseTransferLog();
                    cancelTransferNotification();
                    stopReplication();
                    returnToStart();
                    return;
                }
                return;
            case R.string.dialog_cancel_transfer_cancel_button:
                // For a confirmed cancel, isTransferring is cleared before stopTransfers and the
                // peer is told to cancel. Replication stops last, after the UI shows the
                // cancellation.
                logger.warning("SenderTransferHeavyClassesActivity", "onButtonPressed: dialog_cancel_transfer_cancel_button");
                recordTransferBreak("Cancelled during media transfer.");
                this.isTransferring = false;
                stopTransfers();
                logger.warning("SenderTransferHeavyClassesActivity", "onButtonPressed: transfers stopped");
                signalReceiverToCancel();
                logger.warning("SenderTransferHeavyClassesActivity", "onButtonPressed: received signalled");
                finaliseTransferLog();
                logger.warning("SenderTransferHeavyClassesActivity", "onButtonPressed: transfer log finalised");
                cancelTransferNotification();
                logger.warning("SenderTransferHeavyClassesActivity", "onButtonPressed: transfer notification cancelled");
                showTransferCancelled();
                logger.warning("SenderTransferHeavyClassesActivity", "onButtonPressed: dialog_cancel_transfer_cancel_button ... stopReplication .. should wait for confirmation from receiver?");
                stopReplication();
                logger.warning("SenderTransferHeavyClassesActivity", "onButtonPressed: dialog_cancel_transfer_cancel_button ... replication stopped");
                return;
            case R.string.dialog_cancel_transfer_continue_button:
            // Declining the cancel or exit dialog leaves the transfer running untouched.
            case R.string.exit_confirm_no:
                return;
            case R.string.dialog_connection_loss_ok_button:
                // On connection loss, the log is finalised, transfers are stopped and the peer is
                // signalled before control passes to handleConnectionLoss.
                logger.warning("SenderTransferHeavyClassesActivity", "onButtonPressed: dialog_connection_loss_ok_button");
                recordTransferBreak("Connection lost during data transfer.");
                finaliseTransferLog();
                cancelTransferNotification();
                stopTransfers();
                signalReceiverToCancel();
                stopReplication();
                handleConnectionLoss();
                return;
            case R.string.dialog_hotspot_failure_button:
                // A hotspot failure returns to the start without calling stopTransfers or
                // signalling the peer.
                logger.warning("SenderTransferHeavyClassesActivity", "onButtonPressed: dialog_hotspot_failure_button");
                recordTransferBreak("HotSpot failed.");
                finaliseTransferLog();
                cancelTransferNotification();
                returnToStart();
                return;
            case R.string.exit_confirm_yes:
                // A confirmed exit stops transfers and exits without signalling the receiver.
                logger.warning("SenderTransferHeavyClassesActivity", "onButtonPressed: exit_confirm_yes");
                recordTransferBreak("User exit during data transfer");
                finaliseTransferLog();
                cancelTransferNotification();
                stopTransfers();
                exitApplication(false);
                return;
            default:
                super.onButtonPressed(button);
                return;
        }
    }

    /**
     * The thread is started before the handler is built, because the handler needs the thread's
     * looper. The index is then reset, isTransferring set, and the first class queued.
     */
    private void startTransfers() {
        logger.debug("SenderTransferHeavyClassesActivity", "startTransfers() sTransferManagers:" + transferManagers);
        logger.debug("SenderTransferHeavyClassesActivity", "startTransfers() sSelectedManagers:" + selectedManagers);
        this.transferThread = new HandlerThread("SenderTransferHeavyClassesActivity");
        this.transferThread.start();
        logger.debug("SenderTransferHeavyClassesActivity", "startTransfers() signal transfer start mSendingHandler=" + this.sendingHandler);
        this.sendingHandler = new SendingHandler(this.transferThread.getLooper(), this);
        this.currentDataClassIndex = 0;
        this.isTransferring = true;
        startNextTransfer();
    }

    @Override
    protected void stopTransfers() {
        logger.debug("SenderTransferHeavyClassesActivity", "CANCEL stopTransfers() mHandlerThread: " + this.transferThread + " state:" + (this.transferThread == null ? "-" : this.transferThread.getState().name()) + ", mSendingHandler: " + this.sendingHandler);
        if (this.sendingHandler != null) {
            Message stopMessage = this.sendingHandler.obtainMessage(this.currentDataClassIndex, 3, 2);
            logger.debug("SenderTransferHeavyClassesActivity", "CANCEL stopTransfers() stopMessage=" + stopMessage);
            boolean sent = this.sendingHandler.sendMessage(stopMessage);
            logger.debug("SenderTransferHeavyClassesActivity", "CANCEL stopTransfers() stopMessage sent? " + sent);
            if (this.sendingHandler.dataManager != null) {
                this.sendingHandler.dataManager.cancelTransfer();
            }
            JioSwitchApplication.onTransferStopped();
        }
        if (this.transferThread != null) {
            logger.debug("SenderTransferHeavyClassesActivity", "CANCEL stopTransfers() mHandlerThread is alive? " + this.transferThread.isAlive());
            boolean result;
            if (Build.VERSION.SDK_INT < 18) {
                result = this.transferThread.quit();
            } else {
                result = this.transferThread.quitSafely();
            }
            logger.debug("SenderTransferHeavyClassesActivity", "CANCEL stopTransfers() quit mHandlerThread? " + result);
        }
    }

    @Override
    public void onTransferError(int errorType) {
        logger.warning("SenderTransferHeavyClassesActivity", "Transfer Error #" + errorType + ", mIsTransferring? " + this.isTransferring + ", mTransferComplete? " + this.transferComplete);
        if (errorType > 0 && !this.transferComplete) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    SenderTransferHeavyClassesActivity.this.showTransferInterrupted();
                }
            });
        }
    }

    @Override
    public void onTransferCancelReceived() {
        logger.debug("SenderTransferHeavyClassesActivity", "didReceiveTransferCancel: mIsTransferring=" + this.isTransferring);
        if (this.isTransferring) {
            recordTransferBreak("Cancelled during media transfer.");
        }
        this.isTransferring = false;
        stopTransfers();
        logger.debug("SenderTransferHeavyClassesActivity", "didReceiveTransferCancel: transfer status = " + this.sendingHandler.getTransferStatus());
        logger.debug("SenderTransferHeavyClassesActivity", "didReceiveTransferCancel: handlerThread state = " + this.transferThread.getState());
        finaliseTransferLog();
        cancelTransferNotification();
        stopReplication();
        if (isActivityActive()) {
            showTransferCancelled();
        } else {
            cancelPendingOnResume = true;
        }
    }

    /**
     * Clears progress and shows the skipped state on the fragment. The local-apps button is
     * offered only when the local_apps_sent flag is set and peerPlatform is 1.
     */
    private void updateUIForTransferSkipped() {
        logger.debug("SenderTransferHeavyClassesActivity", "updateUIForTransferSkipped() skip the heavy classes");
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                SenderTransferHeavyClassesActivity.this.clearTransferProgress();
                boolean showOpenLocalApps = JioSwitchApplication.isFlagSet("com.zenlerio.jio.jioswitch.local_apps_sent");
                SenderTransferHeavyClassesActivity.logger.debug("SenderTransferHeavyClassesActivity", "updateUIForTransferSkipped create fragment localAppsAvailable? " + showOpenLocalApps);
                SenderTransferHeavyClassesActivity.logger.debug("SenderTransferHeavyClassesActivity", "updateUIForTransferSkipped create fragment peer is android? " + (SenderTransferHeavyClassesActivity.this.peerPlatform == 1));
                TransferFragment f = (TransferFragment) SenderTransferHeavyClassesActivity.this.u_().a((int) R.id.fragment_container);
                boolean showLocalAppsButton = showOpenLocalApps && SenderTransferHeavyClassesActivity.this.peerPlatform == 1;
                if (f != null) {
                    f.setShowLocalAppsButton(showLocalAppsButton);
                    f.showTransferSkipped();
                }
            }
        });
    }

    /**
     * transferComplete is set before the UI work is posted, so callbacks that run in between
     * already see the run as complete.
     */
    protected void updateUIForTransferComplete() {
        logger.debug("SenderTransferHeavyClassesActivity", "updateUIForTransferComplete()");
        logger.debug("SenderTransferHeavyClassesActivity", "updateUIForTransferComplete: files transferred " + this.transferredFiles + "/" + totalItemsToTransfer);
        logger.debug("SenderTransferHeavyClassesActivity", "updateUIForTransferComplete: bytes transferred " + this.transferredBytes + "/" + totalBytesToTransfer);
        this.transferComplete = true;
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // z starts true and is cleared unless the flag is set and peerPlatform is 1, the
                // same rule as in the skipped case.
                boolean z = true;
                SenderTransferHeavyClassesActivity.this.clearTransferProgress();
                boolean showOpenLocalApps = JioSwitchApplication.isFlagSet("com.zenlerio.jio.jioswitch.local_apps_sent");
                SenderTransferHeavyClassesActivity.logger.debug("SenderTransferHeavyClassesActivity", "updateUIForTransferComplete create fragment localAppsAvailable? " + showOpenLocalApps);
                SenderTransferHeavyClassesActivity.logger.debug("SenderTransferHeavyClassesActivity", "updateUIForTransferComplete create fragment peer is android? " + (SenderTransferHeavyClassesActivity.this.peerPlatform == 1));
                TransferFragment f = (TransferFragment) SenderTransferHeavyClassesActivity.this.u_().a((int) R.id.fragment_container);
                if (f != null) {
                    if (!showOpenLocalApps || SenderTransferHeavyClassesActivity.this.peerPlatform != 1) {
                        z = false;
                    }
                    f.setShowLocalAppsButton(z);
                    f.showTransferComplete();
                }
            }
        });
    }

    /**
     * Sends cancel to the peer, then blocks the calling thread for one second before marking the
     * transfer stopped. An interruption during the wait is printed, and the method carries on.
     */
    private void signalReceiverToCancel() {
        CoreConnectionManager.getInstance().sendTransferCancel();
        try {
            logger.warning("SenderTransferHeavyClassesActivity", "signalReceiverToCancel HACK wait 1sec to see that message gets through - would be better to have acknowledgement");
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        logger.warning("SenderTransferHeavyClassesActivity", "signalReceiverToCancel HACK finished waiting");
        JioSwitchApplication.onTransferStopped();
    }

    /**
     * Sends completion to the peer and marks the transfer stopped, without waiting.
     */
    private void signalReceiverToComplete() {
        logger.debug("SenderTransferHeavyClassesActivity", "signalReceiverToComplete()");
        CoreConnectionManager.getInstance().sendTransferComplete();
        JioSwitchApplication.onTransferStopped();
    }

    /**
     * Queues a start request (arg1 4, arg2 1) for the current index. sendingHandler must already
     * exist, so this runs only after startTransfers.
     */
    private void startNextTransfer() {
        logger.debug("SenderTransferHeavyClassesActivity", "SENDING startNextTransfer: mCurrentDataClassIndex=" + this.currentDataClassIndex + ", mSendingHandler=" + this.sendingHandler);
        Message doMessage = this.sendingHandler.obtainMessage(this.currentDataClassIndex, 4, 1);
        boolean sent = this.sendingHandler.sendMessage(doMessage);
        logger.debug("SenderTransferHeavyClassesActivity", "SENDING startNextTransfer: message sent? " + sent);
    }

    @Override
    protected void addListeners() {
        logger.debug("SenderTransferHeavyClassesActivity", "addListeners sHotspotSupported? " + hotspotSupported + ", transfer type: " + transferType);
        CoreConnectionManager coreManager = CoreConnectionManager.getInstance();
        coreManager.addListener((CoreEventListener) this);
        coreManager.addListener((ConnectionListener) this);
        if (hotspotSupported) {
            registerHotspotReceiver();
        } else {
            registerWifiReceiver(true);
        }
    }

    @Override
    protected void removeListeners() {
        CoreConnectionManager coreManager = CoreConnectionManager.getInstance();
        coreManager.removeListener((ConnectionListener) this);
        coreManager.removeListener((CoreEventListener) this);
        unregisterHotspotReceiver();
        unregisterWifiReceiver();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
        logger.debug("SenderTransferHeavyClassesActivity", "onRequestPermissionsResult: requestCode- " + requestCode + "permission " + permission + "grantResult " + grantResult);
        if (grantResult.length > 0) {
            JioSwitchApplication.setPermissionAsked(requestCode);
            int i = grantResult[0];
        }
        logger.info("SenderTransferHeavyClassesActivity", "onRequestPermissionsResult: permissions: " + Arrays.toString(permission));
        logger.info("SenderTransferHeavyClassesActivity", "onRequestPermissionsResult: grantResults: " + Arrays.toString(grantResult));
    }
}
