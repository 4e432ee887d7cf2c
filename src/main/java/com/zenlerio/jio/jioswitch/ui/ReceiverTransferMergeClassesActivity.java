/*
 * Runs the receiving side of a device-to-device transfer screen. It registers with the
 * JioReplicationClient singleton and receives per-item, per-byte, per-file and per-class
 * callbacks. It keeps running counters for the data class in progress and for the whole transfer,
 * then posts coded Message objects through a Messenger to an ActivityHandler. That handler updates
 * a DataClassTransferFragment, or only the notification progress when the screen is not shown.
 * onStart and onResume read the shared static transfer state from BasePeerTransferActivity to
 * decide whether to show the transfer fragment, show a transfer-break dialog, or wind the transfer
 * down. Completion goes through finishTransferring and then transferCompleteConfirmed, and an
 * AtomicBoolean plus a pending flag order the two completion callbacks against the default
 * messaging app check.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenlerio.jio.jiocore.JioClassDefinitions;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.media.DataManager;
import com.zenlerio.jio.jiocore.media.VideoManager;
import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.model.TransferProgress;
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
import com.zenlerio.jio.jioswitch.ui.fragments.TransferBreakDialogFragment;
import com.zenlerio.jio.jioswitch.utils.AnalyticsEventSender;
import com.zenlerio.jio.jioswitch.utils.BootReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the transfer fragment, cancel dialog and exit dialog button listeners, so all their
 * presses arrive in onButtonPressed; codes it doesn't handle go to the base class.
 */
public class ReceiverTransferMergeClassesActivity extends BasePeerTransferActivity
        implements BasePeerTransferFragment.OnButtonPressedListener,
                   CancelTransferDialogFragment.CancelTransferListener, ExitConfirmDialog.OnButtonPressedListener,
                   Marker {
    private static final FileLogger LOG2 = FileLogger.getInstance();
    /**
     * Shared analytics sender, used only when the done or cancel-transfer buttons are pressed.
     */
    private static final AnalyticsEventSender eventSender = AnalyticsEventSender.getInstance();
    /**
     * Item total of the data class in progress. It is set from DataClassInfo by
     * updateCurrentTransferClass and transferStartForFile, or from the manager's itemsTotal by
     * transferClassItemProgress, and is the denominator for handler code 3.
     */
    private int currentClassTotalCount;
    /**
     * Files completed in the current class; incremented per completed file and reset to 0 once the
     * class's count or bytes reach their totals.
     */
    private int currentClassSentCount;
    /**
     * Bytes of completed files in the current class; handler code 4 adds the in-flight file's
     * bytes to this to get the bar position.
     */
    private long currentClassBytesSent;
    private long currentClassTotalBytes;
    /**
     * Byte count of the last completed file, as reported by transferCompleteForFile, including a
     * negative value; in this class it is only written to the log.
     */
    private long currentFileBytesSent;
    /**
     * Data type of the class being received, starting at 0; comparing it with each callback's
     * dataTypeId is how a change of class is detected.
     */
    private int currentDataClassId;
    private String currentDataLabel;
    /**
     * 1 when updateCurrentTransferClass finds the chosen class's manager unfinished, 0 when it is
     * finished; passed to the fragment and logged as light (0) or heavy data.
     */
    private int transferClass;
    private String targetDeviceLabel;
    /**
     * Stops sendContactSaveSignal from starting the contact save service more than once; cleared
     * again at the end of each onStart.
     */
    private boolean contactSaveSignalSent;
    /**
     * Set by onTransferCompleteConfirmed while the default messaging app check runs, so that
     * transferCompleteForDataClass skips signalling the sender and performs the confirmation
     * itself.
     */
    private boolean transferCompletePending;
    private boolean isUsingThirdPartyWifi;
    private boolean activityStarted;
    /**
     * Permitted data classes from getDataClasses(true), loaded in onCreate; passed to the fragment
     * and scanned by updateCurrentTransferClass.
     */
    private ArrayList<DataClassInfo> transferableDataClasses;
    /**
     * Starts true and is overwritten by finishTransferring with its cancelled argument, so after a
     * normal finish onStop stops saving transfer state, while after a cancel it keeps saving.
     */
    private boolean saveState = true;
    /**
     * Raised by transferClassItemProgress for finished-manager classes and by
     * transferCompleteForFile for non-negative files, and overwritten with getItemCountTotal in
     * transferCompleteForDataClass.
     */
    private int totalItemsTransferred = 0;
    /**
     * Sum of the non-negative byte counts of completed files; numerator of the notification
     * percentage for handler code 4.
     */
    private long totalBytesTransferred = 0;
    /**
     * Size of the unsupported video list recorded by updateUIForTransferComplete; passed to the
     * fragment arguments and carried in handler code 7.
     */
    private int unsupportedFileCount = 0;
    /**
     * Time of the last code-3 post from transferClassItemProgress; starting at 0 lets the first
     * update through the 200 ms throttle.
     */
    private long lastProgressUpdateTime = 0;
    /**
     * Guards the completion steps so that they run once across transferCompleteForDataClass and
     * onTransferCompleteConfirmed.
     */
    private final AtomicBoolean transferComplete = new AtomicBoolean(false);
    /**
     * Holds the activity only through a WeakReference so queued messages don't keep a destroyed
     * activity alive. It is created with the looper of the thread constructing the activity, so
     * callbacks from other threads reach the fragment on that thread.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<ReceiverTransferMergeClassesActivity>
                activityRef;

        public ActivityHandler(ReceiverTransferMergeClassesActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ReceiverTransferMergeClassesActivity activity = activityRef.get();
            // Once the activity has been collected, queued messages are dropped.
            if (activity == null) {
                return;
            }

            FragmentManager fragmentManager =
                    activity.getSupportFragmentManager();
            // The fragment in the container, or null before code 1 or code 7 has added one; each
            // case below checks it before casting.
            Fragment fragment =
                    fragmentManager.findFragmentById(R.id.fragment_container);

            FragmentTransaction transaction = null;

            long sentBytes;
            String progressText;
            int percentComplete;
            int totalNumber;
            Object object;
            int notificationPercent;
            // Each code is posted by one of freezeState, sendUiMessage, sendUiMessageWithLong or
            // sendUiMessageWithArgs; an unknown code does nothing.
            switch (msg.what) {
                case 1:
                    // add the transfer fragment, or replace it when the activity can show it
                    transaction = fragmentManager.beginTransaction();
                    if (fragment == null) {
                        fragment = activity.createContentFragment();
                        transaction.add(R.id.fragment_container, fragment);
                        transaction.addToBackStack(null);
                        // commitAllowingStateLoss does not throw when the activity state has
                        // already been saved, unlike the plain commit in the replace branch.
                        transaction.commitAllowingStateLoss();
                    } else {
                        // A fresh fragment is built so its arguments carry the current counters;
                        // when the activity is neither visible nor in the messaging app check, the
                        // old fragment stays and only a log line is written.
                        if (activity.isVisible || activity.checkingDefaultMessagingApp) {
                            fragment = activity.createContentFragment();
                            transaction.replace(R.id.fragment_container, fragment);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        } else {
                            LOG2.info("ReceiverTransferMergeClassesActivity", "mHandler.handleMessage: activity not visible");
                        }
                    }
                    break;

                // Item-count progress, posted by transferClassItemProgress (arg1 items done in the
                // class) and by transferCompleteForDataClass (arg1 the class's item count); arg2
                // is not read here.
                case 3:
                    totalNumber = msg.arg1;
                    LOG2.debug("ReceiverTransferMergeClassesActivity", "MSG_POST_UPDATE_PROGRESS_LIGHT: totalTransferred " + totalNumber);
                    if (fragment != null && fragment instanceof DataClassTransferFragment &&
                            (activity.isVisible || activity.checkingDefaultMessagingApp)) {
                        progressText = activity.getProgressTextForCounts(totalNumber,
                                activity.currentClassTotalCount);
                        percentComplete = activity.getPercent((long) totalNumber, (long) activity.currentClassTotalCount);

                        DataClassTransferFragment frag = (DataClassTransferFragment) fragment;
                        frag.showProgressState(percentComplete, progressText, activity.currentDataLabel, true);
                    } else {
                        // Whole-transfer item percentage for the notification, used when no
                        // transfer fragment is shown. For example, 45 of 180 items gives
                        // (int)(4500.0) / 180 = 25, and a zero total gives 0 rather than dividing.
                        notificationPercent = (activity.totalItemsToTransfer == 0) ? 0 :
                                ((int) (100. * activity.totalItemsTransferred) / activity.totalItemsToTransfer);

                        activity.setNotificationProgress(notificationPercent);
                    }
                    break;

                // Byte progress, posted by transferByteProgress with the in-flight file's bytes
                // boxed as a Long in obj, and by freezeState(4) with no obj.
                case 4:
                    object = msg.obj;
                    // When obj is not a Long, as with freezeState(4), the in-flight part is 0 and
                    // the bar shows only completed files.
                    long sentItemBytes =
                            (object instanceof Long) ? (Long) object : 0;

                    // For example, 2,000,000 completed bytes in the class plus 500,000 bytes of
                    // the current file put the bar at 2,500,000 of currentClassTotalBytes.
                    sentBytes = activity.currentClassBytesSent + sentItemBytes;
                    percentComplete = activity.getPercent(sentBytes, activity.currentClassTotalBytes);
                    progressText = activity.getProgressText(activity.deviceMonitor.formatFileSize(sentBytes),
                            activity.deviceMonitor.formatFileSize(activity.currentClassTotalBytes));

                    if (fragment != null && fragment instanceof DataClassTransferFragment &&
                        (activity.isVisible || activity.checkingDefaultMessagingApp)) {
                        DataClassTransferFragment frag =
                                (DataClassTransferFragment) fragment;
                        frag.showProgressState(percentComplete, progressText, activity.currentDataLabel, false);
                    } else {
                        // Whole-transfer byte percentage for the notification; 300 of 1200 bytes
                        // gives (int)(100.0 * 300 / 1200) = 25, and a zero total gives 0.
                        notificationPercent = (activity.totalBytesToTransfer == 0) ? 0 :
                                (int) (100.d * activity.totalBytesTransferred / activity.totalBytesToTransfer);
                        activity.setNotificationProgress(notificationPercent);
                    }
                    break;

                // Posted after each counted item and each completed file with the data type in
                // arg1. When the fragment isn't shown, nothing is queued for later, and the next
                // fragment picks up state from its arguments.
                case 5:
                    totalNumber = msg.arg1;
                    if (fragment != null && fragment instanceof DataClassTransferFragment &&
                            (activity.isVisible || activity.checkingDefaultMessagingApp)) {
                        DataClassTransferFragment frag =
                                (DataClassTransferFragment) fragment;
                        frag.refreshItem(totalNumber);
                    }
                    break;
                // Posted by transferCompleteForDataClass with the finished class's data type in
                // arg1.
                case 6:
                    totalNumber = msg.arg1;
                    if (fragment != null && fragment instanceof DataClassTransferFragment &&
                            (activity.isVisible || activity.checkingDefaultMessagingApp)) {
                        DataClassTransferFragment frag =
                                (DataClassTransferFragment) fragment;
                        frag.showItemComplete(totalNumber);
                    }
                    break;

                // Final state, posted by updateUIForTransferComplete with the unsupported file
                // count in arg1. With no fragment, the one added here gets the count and
                // completion flag through createContentFragment's arguments.
                case 7:
                    totalNumber = msg.arg1;
                    if (fragment == null) {
                        fragment = activity.createContentFragment();
                        transaction = fragmentManager.beginTransaction();
                        transaction.add(R.id.fragment_container, fragment);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    } else if (activity.isVisible || activity.checkingDefaultMessagingApp) {
                        DataClassTransferFragment frag =
                                (DataClassTransferFragment) fragment;
                        // A count of 0 leaves the fragment's unsupported count as it was.
                        if (totalNumber > 0) {
                            frag.setUnsupportedFileCount(totalNumber);
                        }
                        frag.showTransferFinished();
                    }

                    // pleaseWaitDialog belongs to the base class; onSetAsDefaultPrompt is only
                    // called while that dialog isn't attached.
                    if (!activity.pleaseWaitDialog.isAdded()) {
                        activity.onSetAsDefaultPrompt();
                    }
                    break;

                // Transfer-break dialog, posted by onStart and onResume when the shared data
                // classes are gone or the transfer was interrupted. The tag lookup keeps at most
                // one dialog on screen.
                case 8:
                    if (activity.getSupportFragmentManager()
                            .findFragmentByTag("TransferBreakDialogFragment")
                            == null) {
                        if (activity.isVisible) {
                            TransferBreakDialogFragment fragTransferBreak = new TransferBreakDialogFragment();
                            // showNow commits at once, so a second code 8 handled straight after
                            // already finds the tag and adds no second dialog.
                            fragTransferBreak.showNow(activity.getSupportFragmentManager(), "TransferBreakDialogFragment");
                            JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.error.transfer_break");
                        } else {
                            LOG2.debug("ReceiverTransferMergeClassesActivity", "MSG_POST_TRANSFER_BREAK save state for later");
                            // While hidden, the break is only recorded as a boolean preference;
                            // showing the dialog later removes that preference.
                            JioSwitchApplication.recordBooleanPreference("com.zenlerio.jio.jioswitch.error.transfer_break", true);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Every UI update from the transfer callbacks is routed through this Messenger; send declares
     * RemoteException, which the senders below only log.
     */
    private final Messenger uiMessenger = new Messenger(new ActivityHandler(this));

    public ReceiverTransferMergeClassesActivity() {
        // Passes the class name to BasePeerTransferActivity, matching the tag used in every log
        // call here.
        super("ReceiverTransferMergeClassesActivity");
    }

    /**
     * Called from onStart after addListeners, only acting while checkingDefaultMessagingApp is
     * set. If selectedManagers is null but dataClasses is not, it falls through to the final
     * branch and still looks up manager 8. A manager with no listener gets one only when
     * onDefaultAppCheckFailed returns false, the same rule onCreate applies. A manager that
     * already has a listener leads straight to onSetAsDefaultPrompt.
     */
    private void checkDefaultMessagingApp() {
        LOG2.error("ReceiverTransferMergeClassesActivity", "checkDefaultMessagingApp: mCheckingDefaultMessagingApp=" +
                checkingDefaultMessagingApp);
        LOG2.error("ReceiverTransferMergeClassesActivity", "checkDefaultMessagingApp: sSelectedManagers=" +
                BasePeerTransferActivity.selectedManagers);
        if (BasePeerTransferActivity.selectedManagers == null && BasePeerTransferActivity.dataClasses == null) {
            LOG2.debug("ReceiverTransferMergeClassesActivity", "checkDefaultMessagingApp: no selected managers BitSet??? !");
        } else if (BasePeerTransferActivity.selectedManagers != null && !BasePeerTransferActivity.selectedManagers.get(8)) {
            LOG2.info("ReceiverTransferMergeClassesActivity", "checkDefaultMessagingApp: messages not being transferred");
        } else {
            // transferManagers is keyed by data type; a missing manager for type 8 ends the check.
            DataManager dataManager = transferManagers.get(8);
            if (dataManager == null) {
                return;
            }

            if (checkingDefaultMessagingApp) {
                if (dataManager.listener == null) {
                    boolean postedDefaultAppPrompt = onDefaultAppCheckFailed();
                    LOG2.error("ReceiverTransferMergeClassesActivity", "checkDefaultMessagingApp: after mCheckingDefaultMessagingApp=" +
                            checkingDefaultMessagingApp);
                    if (!postedDefaultAppPrompt) {
                        dataManager.setListener(this);
                    }
                } else {
                    onSetAsDefaultPrompt();
                }
            }
        }
    }

    /**
     * Turns BootReceiver on through PackageManager; DONT_KILL_APP keeps the app's process running
     * through the component state change. Reached only at the end of onStart, which returns early
     * when dataClasses is null.
     */
    private void enableBootReceiver() {
        ComponentName receiver = new ComponentName(getApplicationContext(), BootReceiver.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Every permitted class with a positive count overwrites the current-class fields in turn, so
     * the last such entry in the list sets them. A class whose manager is unfinished gets
     * transferClass 1 and fresh byte counters from its DataClassInfo; a finished one gets 0 and
     * keeps the previous byte counters.
     */
    private void updateCurrentTransferClass() {
        if (transferableDataClasses != null) {
            for (DataClassInfo dataClassInfo : transferableDataClasses) {
                if (dataClassInfo == null) {
                    continue;
                } else if (dataClassInfo.isPermitted() && dataClassInfo.getCount() > 0) {
                    currentDataLabel = new String(dataClassInfo.getLabel());
                    currentClassTotalCount = dataClassInfo.getCount();
                    currentClassSentCount = 0;
                    if (!isManagerFinished(dataClassInfo.getType())) {
                        transferClass = 1;
                        currentClassBytesSent = 0;
                        currentClassTotalBytes = dataClassInfo.getBytes();
                    } else {
                        transferClass = 0;
                    }
                }
            }
        }
    }

    /**
     * Returns true only when both static collections exist, data class 3 is selected, and its
     * DataClassInfo reports at least one item sent. Every other case returns false after logging.
     */
    private boolean isContactTransferred() {
        boolean isTransferred = false;

        if (BasePeerTransferActivity.dataClasses == null || BasePeerTransferActivity.selectedManagers == null) {
            LOG2.error("ReceiverTransferMergeClassesActivity", "isContactTransferred: sDataClasses " + BasePeerTransferActivity.dataClasses);
            LOG2.error("ReceiverTransferMergeClassesActivity", "isContactTransferred: sSelectedManagers " + BasePeerTransferActivity.selectedManagers);
        } else {
            LOG2.debug("ReceiverTransferMergeClassesActivity", "isContactTransferred: sSelectedManagers " + BasePeerTransferActivity.selectedManagers);
            if (BasePeerTransferActivity.selectedManagers.get(3)) {
                DataClassInfo dataClassInfo = BasePeerTransferActivity.dataClasses.get(3);
                LOG2.debug("ReceiverTransferMergeClassesActivity", "isContactTransferred: dataClassInfo " + dataClassInfo);
                isTransferred = (dataClassInfo.getItemsSent() > 0);
            }
        }
        LOG2.debug("ReceiverTransferMergeClassesActivity", "isContactTransferred: isTransferred? " + isTransferred);

        return isTransferred;
    }

    /**
     * Triggered by the view button. The unsupported list comes from manager 14 cast to
     * VideoManager and is handed to UnsupportedContentActivity as an intent extra. The caller's
     * thread waits one second before startNextActivity runs.
     */
    private void showUnsupportedContent() {
        ArrayList unsupportedFiles = ((VideoManager) BasePeerTransferActivity.transferManagers.get(14))
                .getUnsupportedFiles();
        LOG2.error("ReceiverTransferMergeClassesActivity", "showUnsupportedContent: videoManager.mFilesNotSupported=" +
                unsupportedFiles);

        Intent intent = new Intent(this, UnsupportedContentActivity.class);
        intent.putExtra("com.zenlerio.jio.jioswitch.list_content", unsupportedFiles);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        startNextActivity(intent, false);
    }

    /**
     * Builds the fragment's arguments from the counters as they are at call time, which is why the
     * handler creates a new fragment whenever it needs the screen to catch up.
     */
    @Override
    protected Fragment createContentFragment() {
        Bundle args = new Bundle();

        args.putString("com.zenlerio.jio.jioswitch.target_group_name", targetDeviceLabel);
        args.putInt("com.zenlerio.jio.jioswitch.transfer_type", 1);
        args.putInt("com.zenlerio.jio.jioswitch.transfer_class", transferClass);
        args.putParcelableArrayList("com.zenlerio.jio.jioswitch.transferable_data_classes", transferableDataClasses);
        args.putBoolean("com.zenlerio.jio.jioswitch.logging_enabled", true);

        // The transferred count comes from getItemCountTotal rather than totalItemsTransferred, so
        // the fragment sees the base class's per-class totals.
        args.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_transferred", getItemCountTotal());
        args.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total", totalItemsToTransfer);

        args.putString("com.zenlerio.jio.jioswitch.transferable_current_data_label", currentDataLabel);
        args.putLong("com.zenlerio.jio.jioswitch.transferable_current_data_classes_bytes_sent", currentClassBytesSent);
        args.putInt("com.zenlerio.jio.jioswitch.transferable_current_data_classes_file_sent", currentClassSentCount);
        args.putLong("com.zenlerio.jio.jioswitch.transferable_current_data_classes_total_bytes", currentClassTotalBytes);
        args.putInt("com.zenlerio.jio.jioswitch.transferable_current_data_classes_total", currentClassTotalCount);
        args.putInt("com.zenlerio.jio.jioswitch.transfer_unsupported_file_count", unsupportedFileCount);

        args.putBoolean("com.zenlerio.jio.jioswitch.transfer_completed", isTransferComplete());

        return DataClassTransferFragment.newInstance(args);
    }

    @Override
    protected void handleNetworkConnectionChange() {
        LOG2.debug("ReceiverTransferMergeClassesActivity", "handleNetworkConnectionChange: is the activity visible? " + isVisible +
                ", is on wifi? " + isOnWifi +
                ", is on box? " + isOnBox + ", is on hotspot? " + isOnHotspot +
                ", is transferring? " + isTransferring);
        super.handleNetworkConnectionChange();
    }

    /**
     * Makes this activity the client's discovery and client listener and hands over the base
     * class's uiHandler. Called from onStart; clearListeners undoes it in onDestroy, in onStop
     * when finishing, and in transferCompleteConfirmed.
     */
    protected void addListeners() {
        LOG2.error("ReceiverTransferMergeClassesActivity", "addListeners: transfer type: " + transferType);

        JioReplicationClient client =
                JioReplicationClient.getInstance();
        client.setDeviceDiscoveryListener(this);
        client.setClientListener(this);
        client.setUiHandler(uiHandler);
    }

    @Override
    protected void clearListeners() {
        JioReplicationClient client =
                JioReplicationClient.getInstance();
        client.unsetClientListener(this);
        client.unsetDeviceDiscoveryListener(this);
        client.unsetUiHandler(uiHandler);
    }

    /**
     * Asks the replication client to complete the transfer; called only from
     * transferCompleteForDataClass when the last class is a permitted type and no confirmation is
     * pending.
     */
    private void signalSenderToComplete() {
        LOG2.error("ReceiverTransferMergeClassesActivity", "signalSenderToComplete");
        JioReplicationClient.getInstance().completeTransfer();
    }

    /**
     * Posts a bare message with just the code: args stay 0 and obj null, so code 4 sent this way
     * shows only completed-file bytes.
     */
    private void freezeState(int state) {
        Message uiMsg = Message.obtain();
        uiMsg.what = state;
        try {
            uiMessenger.send(uiMsg);
        } catch (RemoteException e) {
            LOG2.debug("ReceiverTransferMergeClassesActivity", "problem sending UI update message: " +
                    e.toString());
        }
    }

    /**
     * After a reconnection, this shows a toast naming the peer and logs the saved counters. It
     * asks the client to resume only when the current class's manager is unfinished; otherwise it
     * waits for the sender to resume.
     */
    @Override
    protected void onConfirmedConnection(Bundle extras) {
        PeerDevice pd = getPeerDevice(extras);
        LOG2.info("ReceiverTransferMergeClassesActivity", "receivedConfirmedConnection: peerDevice " + pd);
        Toast toast = Toast.makeText(this, "Connection re-established to " + pd.getWifiDirectNameValue(), Toast.LENGTH_SHORT);
        toast.show();
        LOG2.debug("ReceiverTransferMergeClassesActivity", "receivedConfirmedConnection: START RESUMING TRANSFER NOW .. mIsTransferring? " + isTransferring + ", mTransferType " + transferType);
        LOG2.info("ReceiverTransferMergeClassesActivity", "receivedConfirmedConnection: sDataClasses " + BasePeerTransferActivity.dataClasses);
        LOG2.info("ReceiverTransferMergeClassesActivity", "receivedConfirmedConnection: sTransferManagers " + BasePeerTransferActivity.transferManagers);
        LOG2.info("ReceiverTransferMergeClassesActivity", "receivedConfirmedConnection: sSelectedManagers " + BasePeerTransferActivity.selectedManagers);
        LOG2.info("ReceiverTransferMergeClassesActivity", "receivedConfirmedConnection: mTotalBytesToTransfer .. " + totalBytesToTransfer);
        LOG2.info("ReceiverTransferMergeClassesActivity", "receivedConfirmedConnection: mTotalItemsToTransfer .. " + totalItemsToTransfer);
        LOG2.info("ReceiverTransferMergeClassesActivity", "receivedConfirmedConnection: current transfer type (" + transferClass + ") is " +
                ((transferClass == 0) ? "LIGHT DATA" : "HEAVY DATA"));
        LOG2.info("ReceiverTransferMergeClassesActivity", "receivedConfirmedConnection: current data class .. " + currentDataClassId + " [" + currentDataLabel + "]");
        LOG2.info("ReceiverTransferMergeClassesActivity", "receivedConfirmedConnection: mTotalItemsTransferred .. " + totalItemsTransferred);
        LOG2.info("ReceiverTransferMergeClassesActivity", "receivedConfirmedConnection: mTotalBytesTransferred .. " + totalBytesTransferred);
        LOG2.info("ReceiverTransferMergeClassesActivity", "receivedConfirmedConnection: mCurrentDataClassTotalCount .. " + currentClassTotalCount);
        LOG2.info("ReceiverTransferMergeClassesActivity", "receivedConfirmedConnection: mCurrentDataClassSent .. " + currentClassSentCount);
        LOG2.info("ReceiverTransferMergeClassesActivity", "receivedConfirmedConnection: mCurrentDataClassBytesSent .. " + currentClassBytesSent);
        LOG2.info("ReceiverTransferMergeClassesActivity", "receivedConfirmedConnection: mCurrentDataClassTotalBytes .. " + currentClassTotalBytes);
        LOG2.info("ReceiverTransferMergeClassesActivity", "receivedConfirmedConnection: mCurrentFileBytesSent .. " + currentFileBytesSent);
        LOG2.info("ReceiverTransferMergeClassesActivity", "receivedConfirmedConnection: mNumOfUnsupportedFiles .. " + unsupportedFileCount);

        if (!isManagerFinished(currentDataClassId)) {
            LOG2.info("ReceiverTransferMergeClassesActivity", "receivedConfirmedConnection: will resume requesting heavy classes");
            JioReplicationClient.getInstance().resumeTransfer();
        } else {
            LOG2.info("ReceiverTransferMergeClassesActivity", "receivedConfirmedConnection: will wait for light class resume to start from sender side");
        }
    }

    /**
     * A missing status key reads as -1 and is ignored. Statuses 3 and 4 are only logged, and
     * status 5 shows the transfer-break UI only while a transfer is running.
     */
    @Override
    public void updatePeerConnectionStatus(Bundle extras) {
        int connectionStatus = extras.getInt("CONNECTION STATUS", -1);
        LOG2.debug("ReceiverTransferMergeClassesActivity", "updatePeerConnectionStatus: connectionStatus " + connectionStatus);

        switch (connectionStatus) {
            case 3:
                LOG2.debug("ReceiverTransferMergeClassesActivity", "updatePeerConnectionStatus: DEVICES CONNECTED");
                break;
            case 4:
                LOG2.debug("ReceiverTransferMergeClassesActivity", "updatePeerConnectionStatus: NOT CONNECTED .. mTransferComplete? " + transferComplete + ", mIsTransferring? " + isTransferring + ", mCancelledTransfer? " + cancelledTransfer);
                break;
            case 5:
                LOG2.debug("ReceiverTransferMergeClassesActivity", "updatePeerConnectionStatus: CONNECTION_FAILED .. mTransferComplete? " + transferComplete + ", mIsTransferring? " + isTransferring + ", mCancelledTransfer? " + cancelledTransfer);

                if (isTransferring) {
                    updateUIForTransferBreak();
                }
                break;
        }
    }

    /**
     * Reached from finishTransferring only when a fragment is present and the activity is visible.
     * It saves the unsupported video list from manager 14 to a file and records its size before
     * posting code 7. An empty list leaves unsupportedFileCount at its earlier value.
     */
    void updateUIForTransferComplete() {
        LOG2.error("ReceiverTransferMergeClassesActivity", "updateUIForTransferComplete: files transferred " +
                totalItemsTransferred + "/" + totalItemsToTransfer);
        LOG2.error("ReceiverTransferMergeClassesActivity", "updateUIForTransferComplete: bytes transferred " +
                totalBytesTransferred + "/" + totalBytesToTransfer);
        LinkedHashMap<Integer, DataManager> managers = BasePeerTransferActivity.transferManagers;
        if (managers != null) {
            VideoManager videoManager = (VideoManager) managers.get(14);
            LOG2.error("ReceiverTransferMergeClassesActivity", "updateUIForTransferComplete: any videos which may not be supported? " +
                    ((videoManager != null) ? (Object) videoManager.getUnsupportedFiles().size() : "no"));
            if (videoManager != null) {
                ArrayList unsupportedVideos = videoManager.getUnsupportedFiles();
                if (!unsupportedVideos.isEmpty()) {
                    saveObjToFile("unsupported_videos", unsupportedVideos);
                    unsupportedFileCount = unsupportedVideos.size();
                    LOG2.error("ReceiverTransferMergeClassesActivity", "updateUIForTransferComplete: " + unsupportedVideos);
                }
            }
        }

        sendUiMessageWithArgs(7, unsupportedFileCount, 0);
    }

    /**
     * Synchronized so concurrent item callbacks don't interleave updates to the counters and the
     * throttle timestamp. The item count is always recorded and logged, but the UI and totals move
     * only for classes whose manager isManagerFinished reports as finished.
     */
    @Override
    public synchronized void transferClassItemProgress(int dataTypeId, int itemsTransferred) {
        updateItemCount(dataTypeId, itemsTransferred);
        logItemCount(dataTypeId, itemsTransferred);
        logTransferItemCompleted(dataTypeId, itemsTransferred);

        if (isManagerFinished(dataTypeId)) {
            totalItemsTransferred += 1;

            // On a change of class, the label and item total come from the manager itself, not
            // from dataClasses as in transferStartForFile.
            if (dataTypeId != currentDataClassId) {
                currentDataClassId = dataTypeId;
                DataManager manager =
                        BasePeerTransferActivity.transferManagers.get(dataTypeId);
                currentDataLabel = manager.getName2();
                currentClassTotalCount = manager.itemsTotal;
            }

            // Code 5 is posted for every counted item; only the code-3 progress post below is
            // throttled.
            sendUiMessageWithArgs(5,
                    dataTypeId,
                    itemsTransferred);

            // throttle progress updates to one per 200 ms
            long elapsed = System.currentTimeMillis() - lastProgressUpdateTime;
            // For example, posts at 1000 ms and 1150 ms: the second is skipped because 150 < 200,
            // and one at 1210 ms passes. The timestamp advances only when a post is made.
            if (elapsed < 200) {
                return;
            }

            sendUiMessageWithArgs(3,
                    itemsTransferred,
                    currentClassTotalCount);
            lastProgressUpdateTime = System.currentTimeMillis();
        }
    }

    @Override
    public void transferByteProgress(int dataTypeId, long bytesToTransfer) {
        sendUiMessageWithLong(4,
                dataTypeId,
                bytesToTransfer);
    }

    @Override
    public void transferStartForFile(int dataTypeId,
            String name, long bytesInFile, long totalBytes) {
        LOG2.debug("ReceiverTransferMergeClassesActivity", "transferStartForFile(" + dataTypeId + "," + name +
                "," + bytesInFile + "," + totalBytes + ") mCurrentDataClass " + currentDataClassId);
        // On a class change, the totals come from dataClasses. Sent counters are not reset here;
        // they reset when transferCompleteForFile sees a class complete.
        if (dataTypeId != currentDataClassId) {
            currentDataClassId = dataTypeId;
            // Expects dataClasses to hold an entry for every data type the client reports a file
            // for.
            DataClassInfo pdInfo = dataClasses.get(dataTypeId);
            currentDataLabel = pdInfo.getLabel();
            currentClassTotalCount = pdInfo.getCount();
            currentClassTotalBytes = pdInfo.getBytes();
        }
    }

    /**
     * Handles one finished file. Negative byte counts still advance the class file count but add
     * nothing to any byte total, and the item total moves only for non-negative counts.
     */
    @Override
    public void transferCompleteForFile(int dataTypeId,
            String name, long bytesTransferred) {
        LOG2.error("ReceiverTransferMergeClassesActivity", "transferCompleteForFile(" + dataTypeId + "," + bytesTransferred +
                ") mCurrentDataClass=" + currentDataClassId);
        if (bytesTransferred >= 0) {
            totalItemsTransferred += 1;
            totalBytesTransferred += bytesTransferred;
        }
        LOG2.error("ReceiverTransferMergeClassesActivity", "complete file (" + dataTypeId + "," + bytesTransferred +
                ") mTotalItems=" + totalItemsTransferred + ", mTotalBytes=" + totalBytesTransferred);

        currentClassSentCount++;
        currentClassBytesSent += (bytesTransferred < 0) ? 0 :
                bytesTransferred;
        currentFileBytesSent = bytesTransferred;
        // Posts code 4 with no obj, so the bar moves to the new completed-bytes total before any
        // byte progress for the next file.
        freezeState(4);
        LOG2.error("ReceiverTransferMergeClassesActivity", "complete file (" + dataTypeId + "," + bytesTransferred +
                ") classes " + currentClassSentCount + ", bytes " + currentClassBytesSent);
        // Stores the class's counters before the reset below, so the stored values are the class's
        // final ones.
        updateDataClass(dataTypeId, currentClassSentCount, currentClassBytesSent);

        // current class is complete, reset its counters
        if (currentClassBytesSent == currentClassTotalBytes ||
                currentClassSentCount == currentClassTotalCount) {
            currentClassBytesSent = 0;
            currentClassSentCount = 0;
        }

        // arg2 is 0 here, unlike the item count sent from transferClassItemProgress.
        sendUiMessageWithArgs(5, dataTypeId, 0);
        LOG2.error("ReceiverTransferMergeClassesActivity", "transferCompleteForFile(" + dataTypeId + "," + bytesTransferred +
                ") done, mCurrentDataClassSent " + currentClassSentCount);
    }

    @Override
    public void onActiveChanged(boolean isWorking) {
        if (isWorking) {
            showPleaseWaitScreen(isWorking, System.currentTimeMillis());
        } else {
            turnOffPleaseWait(System.currentTimeMillis());
        }
    }

    @Override
    public void onPrepareToReceive(TransferProgress progress) {
        LOG2.error("ReceiverTransferMergeClassesActivity", "didReceivePrepareToReceive(" + progress + ") - IGNORE ");
    }

    @Override
    public void transferCompleteForDataClass(int dataClass, int concurrent) {
        // getAndSet stores the current isTransferComplete result and returns the previous value. A
        // class ending before the whole transfer stores false and carries on. The final class
        // stores true and completes. Any call after that, or after onTransferCompleteConfirmed set
        // the flag, returns here.
        if (transferComplete.getAndSet(isTransferComplete())) {
            LOG2.error("ReceiverTransferMergeClassesActivity", "transferCompleteForDataClass(" + dataClass + "," + concurrent +
                    ") complete called already");
            return;
        }
        // Recounted from the base class so the log and later posts agree with the per-class
        // totals.
        totalItemsTransferred = getItemCountTotal();
        LOG2.error("ReceiverTransferMergeClassesActivity", "transferCompleteforDataClass(" + dataClass + "," + concurrent +
                ") transfer status " + totalItemsTransferred +
                "/" + totalItemsToTransfer);

        if (isManagerFinished(dataClass)) {
            // Passes the class's item count as arg1 of code 3, moving the item bar to that class's
            // full count.
            sendUiMessage(3, getItemCount(dataClass));
        }

        sendUiMessageWithArgs(6, dataClass, 0);

        if (transferComplete.get()) {
            // The sender is signalled only when the last class is a permitted type and no
            // confirmation is already pending.
            if (JioClassDefinitions.isPermittedType(dataClass) &&
                    !transferCompletePending) {
                LOG2.info("ReceiverTransferMergeClassesActivity", "transferCompleteForDataClass(" + dataClass +
                        ") ending on a light class manager");
                signalSenderToComplete();
            }
            isTransferring = false;
            finishTransferring(false);
            // Completes the confirmation that onTransferCompleteConfirmed deferred while the
            // messaging app check was running.
            if (transferCompletePending) {
                transferCompleteConfirmed();
            }
            LOG2.info("ReceiverTransferMergeClassesActivity", "transferCompleteForDataClass(" + dataClass + ") DONE");
        } else {
            LOG2.debug("ReceiverTransferMergeClassesActivity", "transferCompleteForDataClass(" + dataClass +
                    "," + concurrent + ") SAVING IS NOT COMPLETE?");
        }
    }

    @Override
    public void onTransferCompleteConfirmed() {
        LOG2.error("ReceiverTransferMergeClassesActivity", "didReceiveTransferCompleteConfirmed: mTransferComplete? " + transferComplete.get() +
                " mCheckingDefaultMessagingApp? " + checkingDefaultMessagingApp);
        if (checkingDefaultMessagingApp) {
            // While the default messaging app check is running, completion is only recorded here.
            // transferCompleteForDataClass sees this flag later, skips signalling the sender and calls
            // transferCompleteConfirmed after finishing.
            transferCompletePending = true;
        } else {
            // This flag is shared with transferCompleteForDataClass, so whichever callback sets it first
            // is the only one that calls finishTransferring from this path.
            if (!transferComplete.getAndSet(true)) {
                finishTransferring(false);
            }
            // Confirmation runs even when the completion steps were already done by
            // transferCompleteForDataClass.
            transferCompleteConfirmed();
            LOG2.info("ReceiverTransferMergeClassesActivity", "didReceiveTransferCompleteConfirmed: .. DONE");
        }
    }

    @Override
    public void onTransferCancel() {
        LOG2.info("ReceiverTransferMergeClassesActivity", "didReceiveTransferCancel: mIsTransferring? " + isTransferring + ", mCheckingDefaultMessagingApp? " + checkingDefaultMessagingApp);

        if (isTransferring) {
            logTransferMessage("Cancelled during data transfer.");
        }
        isTransferring = false;

        finishTransferring(true);
        transferCompleteConfirmed();
    }

    @Override
    public void onTransferComplete() {
        LOG2.error("ReceiverTransferMergeClassesActivity",
                "didReceiveTransferComplete: mIsTransferring? " + isTransferring + ", transferComplete? " + isTransferComplete());
        isTransferring = false;
    }

    /**
     * Ordered wind-down shared by completion, cancel and break paths. Without a visible fragment,
     * code 7 is not posted from here, so the final screen then comes from a later code-1 fragment
     * whose arguments carry the completion flag.
     */
    void finishTransferring(boolean cancelled) {
        LOG2.error("ReceiverTransferMergeClassesActivity",
                "finishTransferring: mCheckingDefaultMessagingApp? " + checkingDefaultMessagingApp);
        LOG2.error("ReceiverTransferMergeClassesActivity",
                "finishTransferring: sSelectedManagers " + BasePeerTransferActivity.selectedManagers);
        saveState = cancelled;

        cancelledTransfer = cancelled;

        // Removes the in-store customer preference.
        markInstoreCustomer();

        LOG2.error("ReceiverTransferMergeClassesActivity", "finishTransferring: cancel notifications");
        // Clears the transfer notification before the final UI and log steps.
        cancelNotifications();

        if (getSupportFragmentManager().findFragmentById(
                R.id.fragment_container) != null && isVisible) {
            LOG2.error("ReceiverTransferMergeClassesActivity", "finishTransferring: update ui");
            updateUIForTransferComplete();
        }

        LOG2.error("ReceiverTransferMergeClassesActivity", "finishTransferring: sendContactSaveSignal");
        // Starts contact saving at most once per onStart cycle, and only if data class 3 sent
        // items.
        sendContactSaveSignal();

        LOG2.error("ReceiverTransferMergeClassesActivity", "finishTransferring: finaliseTransferLog");
        finaliseTransferLog();

        LOG2.error("ReceiverTransferMergeClassesActivity", "finishTransferring: logTransferEnd");
        logTransferStatus("completed");

        LOG2.error("ReceiverTransferMergeClassesActivity", "finishTransferring: DONE");
    }

    void markInstoreCustomer() {
        JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.instore_customer");
    }

    /**
     * Stops replication, detaches the client listeners, clears the stored transfer state, then
     * sends the transfer log, in that order. Several button and lifecycle paths call it right
     * after finishTransferring.
     */
    void transferCompleteConfirmed() {
        LOG2.error("ReceiverTransferMergeClassesActivity", "transferCompleteConfirmed:");

        stopReplication();
        clearListeners();

        clearTransferState();

        sendTransferLog();

        LOG2.error("ReceiverTransferMergeClassesActivity", "transferCompleteConfirmed: .. DONE");
    }

    /**
     * Dispatches on the string resource id returned by getButtonTag, so one handler serves the
     * fragment and all dialogs.
     */
    @Override
    public void onButtonPressed(Button btn) {
        LOG2.error("ReceiverTransferMergeClassesActivity", "onButtonPressed(" + btn + ")");
        switch (getButtonTag(btn)) {
            case R.string.exit_confirm_no:
            case R.string.dialog_cancel_transfer_continue_button:
                LOG2.error("ReceiverTransferMergeClassesActivity", "continue transfer - do nothing, the transfer will continue");
                break;

            // Exit confirmed: the sender is told to cancel, but the local finish is marked not
            // cancelled, so onStop stops saving state before exitApp(true).
            case R.string.exit_confirm_yes:
                LOG2.error("ReceiverTransferMergeClassesActivity", "user wants to exit the transfer?");
                signalSenderToCancel();
                finishTransferring(false);
                transferCompleteConfirmed();

                exitApp(true);
                break;

            case R.string.button_cancel:
                LOG2.error("ReceiverTransferMergeClassesActivity", "does user really want to cancel the transfer?");
                showTransferCancelDialog();
                break;

            // The break and connection-loss buttons finish as cancelled and confirm at once; the
            // hotspot failure button below finishes as cancelled without confirming.
            case R.string.dialog_broken_transfer_ok_button:
                logTransferMessage("Break during data transfer.");
                finishTransferring(true);
                transferCompleteConfirmed();
                break;

            case R.string.dialog_connection_loss_ok_button:
                logTransferMessage("Connection lost during data transfer.");
                finishTransferring(true);
                transferCompleteConfirmed();
                break;

            case R.string.dialog_hotspot_failure_button:
                LOG2.error("ReceiverTransferMergeClassesActivity", "onButtonPressed: dialog_hotspot_failure_button");
                logTransferMessage("HotSpot failed.");
                finishTransferring(true);
                break;

            case R.string.button_view:
                showUnsupportedContent();
                break;

            // Done: the in-progress flag is set, analytics events are sent, transfer_completed is
            // recorded as true, and the app exits.
            case R.string.button_done:
                // The in-progress flag mirrors the result of shouldShowRatingPrompt.
                if (shouldShowRatingPrompt()) {
                    JioSwitchApplication.setInProgress(true);
                } else {
                    JioSwitchApplication.setInProgress(false);
                }
                LOG2.error("ReceiverTransferMergeClassesActivity", "user is DONE with transfer");

                // Event names come from a string-array resource and go to the analytics sender
                // with the application context.
                final String[] eventsDefaultsReceivedDone = getResources().getStringArray(R.array.receiver_transfer_done);
                eventSender.sendEvents(eventsDefaultsReceivedDone, getApplicationContext());

                JioSwitchApplication.recordBooleanPreference("com.zenlerio.jio.jioswitch.transfer_completed", true);
                exitApp(false);
                break;

            case R.string.dialog_cancel_transfer_cancel_button:
                final String[] eventsDefaultsReceivedCancel = getResources().getStringArray(R.array.receiver_transfer_cancel);
                eventSender.sendEvents(eventsDefaultsReceivedCancel, getApplicationContext());
                isTransferring = false;
                LOG2.error("ReceiverTransferMergeClassesActivity", "cancel transfer - update the UI - switch to the log posting list");
                logTransferMessage("Cancelled during data transfer.");

                // finishTransferring runs here on the UI thread, before the task signals the sender
                // and confirms the end off the UI thread, as when the sender cancels.
                finishTransferring(true);
                Runnable cancelTask = new Runnable() {
                    @Override
                    public void run() {
                        signalSenderToCancel();
                        transferCompleteConfirmed();
                    }
                };

                // ThreadManager runs the task under the given name, so the sender cancel and
                // teardown don't hold the button press.
                ThreadManager.getInstance().execute(cancelTask, "cancel transfer");
                break;

            default:
                super.onButtonPressed(btn);
                break;
        }
    }

    /**
     * The flag is set before the service starts, so a second finishTransferring in the same
     * onStart cycle does not start it again.
     */
    protected void sendContactSaveSignal() {
        LOG2.error("ReceiverTransferMergeClassesActivity", "sendContactSaveSignal: isContactSaveSignalSent already? " +
                contactSaveSignalSent);
        if (!contactSaveSignalSent && isContactTransferred()) {
            contactSaveSignalSent = true;
            LOG2.info("ReceiverTransferMergeClassesActivity", "sendContactSaveSignal: start contact save service");
            JioSwitchApplication.startContactSaveService(2);
        }
    }

    @Override
    protected void stopTransfers() {
        LOG2.error("ReceiverTransferMergeClassesActivity", "stopTransfers");
        JioSwitchApplication.markAppIdle();
    }

    /**
     * Saved instance state is read first, so intent extras, read next, overwrite
     * totalItemsToTransfer when both carry it. The manager loop then needs selectedManagers and
     * dataClasses whenever transferManagers is non-null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG2.info("ReceiverTransferMergeClassesActivity", "onCreate");

        if (savedInstanceState != null) {
            totalItemsToTransfer = savedInstanceState.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
            currentDataLabel = savedInstanceState.getString("com.zenlerio.jio.jioswitch.transferable_current_data_label");
            currentClassBytesSent = savedInstanceState.getLong("com.zenlerio.jio.jioswitch.transferable_current_data_classes_bytes_sent");
            currentClassSentCount = savedInstanceState.getInt("com.zenlerio.jio.jioswitch.transferable_current_data_classes_file_sent");
            currentClassTotalBytes = savedInstanceState.getLong("com.zenlerio.jio.jioswitch.transferable_current_data_classes_total_bytes");
            currentClassTotalCount = savedInstanceState.getInt("com.zenlerio.jio.jioswitch.transferable_current_data_classes_total");
        }

        Bundle extras = getIntentExtras();
        if (extras != null) {
            peerDevice = (PeerDevice) extras.getParcelable("com.zenlerio.jio.jioswitch.target_device");
            targetDeviceLabel = extras.getString("com.zenlerio.jio.jioswitch.target_device_label");
            totalItemsToTransfer = extras.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
            totalBytesToTransfer = extras.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes");
            isUsingThirdPartyWifi = extras.getBoolean("com.zenlerio.jio.jioswitch.is_using_third_party_wifi");
        }
        // Sets up the transfer notification against this activity class with the intent extras and
        // the value 3.
        initTransferNotification(ReceiverTransferMergeClassesActivity.class,
                extras,
                3);
        activityStarted = true;
        transferableDataClasses = getDataClasses(true);

        // Must run after transferableDataClasses is loaded, since it scans that list.
        updateCurrentTransferClass();

        if (transferManagers != null) {
            isTransferring = true;
            for (DataManager dataManager : transferManagers.values()) {
                int dataClass = dataManager.getDataType();
                // Managers not selected, or without an entry in dataClasses, get no listener and
                // so report nothing to this activity.
                if (!BasePeerTransferActivity.selectedManagers.get(dataClass)) {
                    LOG2.error("ReceiverTransferMergeClassesActivity", "onCreate: data manager not selected => not transferring " +
                            dataClass);
                    continue;
                }
                if (!BasePeerTransferActivity.dataClasses.containsKey(dataClass)) {
                    LOG2.error("ReceiverTransferMergeClassesActivity", "onCreate: no data class available => not transferring " +
                            dataClass);
                    continue;
                }
                DataClassInfo dataClassInfo = BasePeerTransferActivity.dataClasses.get(dataClass);
                // A class takes part if it is supported or has items.
                if (dataClassInfo.isSupported() || dataClassInfo.getCount() > 0) {
                    // Manager 8 with items gets a listener only when onDefaultAppCheckFailed
                    // returns false, the same rule checkDefaultMessagingApp applies later.
                    if (dataClass == 8 && dataManager.itemsTotal > 0) {
                        if (!onDefaultAppCheckFailed()) {
                            LOG2.error("ReceiverTransferMergeClassesActivity",
                                    "onCreate: dataManager[" + dataManager.getDataType() + "]=" +
                                            dataManager + " we are not currently checking");
                            dataManager.setListener(this);
                        }
                    } else {
                        dataManager.setListener(this);
                    }
                    LOG2.error("ReceiverTransferMergeClassesActivity", "onCreate: dataManager[" + dataClass + "]=" + dataManager +
                            ", listener=" + dataManager.listener);
                    BasePeerTransferActivity.transferManagers.put(dataClass, dataManager);
                } else {
                    LOG2.error("ReceiverTransferMergeClassesActivity", "onCreate: transfer is not supported for " +
                            dataClass);
                }
            }
        }

        LOG2.info("ReceiverTransferMergeClassesActivity", "onCreate: data managers=" + BasePeerTransferActivity.transferManagers);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        LOG2.error("ReceiverTransferMergeClassesActivity", "onSaveInstanceState mTotalItemsToTransfer=" + totalItemsToTransfer);
        outState.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", totalItemsToTransfer);
        outState.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", totalBytesToTransfer);
        outState.putString("com.zenlerio.jio.jioswitch.transferable_current_data_label", currentDataLabel);
        outState.putLong("com.zenlerio.jio.jioswitch.transferable_current_data_classes_bytes_sent", currentClassBytesSent);
        outState.putInt("com.zenlerio.jio.jioswitch.transferable_current_data_classes_file_sent", currentClassSentCount);
        outState.putLong("com.zenlerio.jio.jioswitch.transferable_current_data_classes_total_bytes", currentClassTotalBytes);
        outState.putInt("com.zenlerio.jio.jioswitch.transferable_current_data_classes_total", currentClassTotalCount);
    }

    /**
     * Listeners are registered first so callbacks reach this activity before the state checks.
     * Each branch then picks a screen. Missing data classes show only the break dialog and return.
     * A finished transfer winds down as cancelled. An interrupted one shows the fragment plus the
     * break dialog. A complete one shows the fragment and finishes normally. Anything else shows
     * the fragment.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LOG2.info("ReceiverTransferMergeClassesActivity", "onStart");
        activityStarted = true;
        addListeners();
        checkDefaultMessagingApp();

        if (dataClasses == null) {
            LOG2.info("ReceiverTransferMergeClassesActivity", "onStart: sDataClasses == null transfer was interrupted may be App is killed by process ");
            freezeState(8);
            return;
        }

        if (isTransferFinished()) {
            LOG2.info("ReceiverTransferMergeClassesActivity", "onStart: transfer was cancelled");
            finishTransferring(true);
            transferCompleteConfirmed();
        } else if (isTransferInterrupted()) {
            LOG2.info("ReceiverTransferMergeClassesActivity", "onStart: transfer was interrupted");
            isTransferring = false;
            freezeState(1);
            freezeState(8);

        } else if (isTransferComplete()) {
            LOG2.info("ReceiverTransferMergeClassesActivity", "onStart: transfer has completed .. mIsTransferring? " + isTransferring);
            isTransferring = false;
            freezeState(1);
            finishTransferring(false);
        } else {
            freezeState(1);
        }
        enableBootReceiver();
        // Reset at the end of each onStart, after any finishTransferring in the branches above has
        // already run.
        contactSaveSignalSent = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG2.error("ReceiverTransferMergeClassesActivity", "onDestroy()");
        clearListeners();
    }

    /**
     * onResume follows onStart whenever the activity comes to the foreground, so these state
     * checks run again there. Unlike onStart, the finished branch doesn't stop the checks below,
     * and the complete branch posts no code 1.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (dataClasses == null) {
            LOG2.info("ReceiverTransferMergeClassesActivity", "onStart: sDataClasses == null transfer was interrupted may be App is killed by process ");
            freezeState(8);
            return;
        }
        if (isTransferFinished()) {
            LOG2.info("ReceiverTransferMergeClassesActivity", "onStart: transfer was cancelled");
            finishTransferring(true);
            transferCompleteConfirmed();
        }

        LOG2.info("ReceiverTransferMergeClassesActivity", "onResume: is visible? " + isVisible + ", mTotalItemsToTransfer=" + totalItemsToTransfer +
                ", mCheckingDefaultMessagingApp? " + checkingDefaultMessagingApp);

        if (isTransferInterrupted()) {
            LOG2.info("ReceiverTransferMergeClassesActivity", "onResume: transfer was interrupted");
            isTransferring = false;
            freezeState(1);
            freezeState(8);
        } else if (isTransferComplete()) {
            LOG2.info("ReceiverTransferMergeClassesActivity", "onResume: transfer has completed .. mIsTransferring? " + isTransferring);
            isTransferring = false;
            finishTransferring(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LOG2.info("ReceiverTransferMergeClassesActivity", "onPause: mIsVisible? " + isVisible + ", mTotalItemsToTransfer=" + totalItemsToTransfer +
                ", isFinishing? " + isFinishing());
    }

    /**
     * Transfer state is saved while saveState is true. While not finishing, the notification shows
     * the item percentage (45 of 180 gives 25) and the messaging app check flag is cleared. When
     * finishing, listeners are detached.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LOG2.info("ReceiverTransferMergeClassesActivity", "onStop: isFinishing? " + isFinishing() + ", mIsTransferring? " + isTransferring +
                ", mSaveState? " + saveState);
        if (saveState) {
            saveTransferState();
        }

        int total = getItemCountTotal();
        LOG2.info("ReceiverTransferMergeClassesActivity", "onStop: so far " + total +
                "/" + totalItemsToTransfer + " items transferred. isFinishing? " + isFinishing());
        if (!isFinishing()) {
            int notificationPercent = (totalItemsToTransfer == 0) ? 0 : (int) (total * 100.0) / totalItemsToTransfer;
            setNotificationProgress(notificationPercent);
            checkingDefaultMessagingApp = false;
        } else {
            clearListeners();
        }
    }

    /**
     * Fills what, arg1 and arg2 from the first three values and ignores any further ones; with no
     * values the code stays 0 and the handler does nothing.
     */
    private void sendUiMessage(int... args) {
        Message uiMsg = Message.obtain();
        if (args.length > 0) uiMsg.what = args[0];
        if (args.length > 1) uiMsg.arg1 = args[1];
        if (args.length > 2) uiMsg.arg2 = args[2];
        try {
            uiMessenger.send(uiMsg);
        } catch (RemoteException e) {
            LOG2.debug("ReceiverTransferMergeClassesActivity", "problem sending UI update message: " +
                    e.toString());
        }
    }

    /**
     * The long is boxed into obj as a Long, which is the type handler code 4 checks for.
     */
    private void sendUiMessageWithLong(
            int msg, int arg1, long value) {
        Message uiMsg = Message.obtain();
        uiMsg.what = msg;
        uiMsg.arg1 = arg1;
        uiMsg.obj = value;
        try {
            uiMessenger.send(uiMsg);
        } catch (RemoteException e) {
            LOG2.debug("ReceiverTransferMergeClassesActivity", "problem sending UI update message: " +
                    e.toString());
        }
    }

    /**
     * Carries two ints; handler codes 5, 6 and 7 read only arg1, and code 3 reads only arg1.
     */
    private void sendUiMessageWithArgs(
            int msg, int arg1, int arg2) {
        Message uiMsg = Message.obtain();
        uiMsg.what = msg;
        uiMsg.arg1 = arg1;
        uiMsg.arg2 = arg2;
        try {
            uiMessenger.send(uiMsg);
        } catch (RemoteException e) {
            LOG2.debug("ReceiverTransferMergeClassesActivity", "problem sending UI update message: " +
                    e.toString());
        }
    }
}
