/*
 * Runs the receiving side of the media stage of a transfer and keeps its progress screen in step
 * with callbacks from the transfer managers and the daemon. Callbacks arrive as listener methods,
 * which turn events into numbered messages sent through a Messenger to TransferHandler. The
 * handler forwards each one to the DataTransferFragment in the container, or updates the progress
 * notification when that fragment cannot be shown. Counters for items and bytes live in fields
 * that are restored from saved state or the launching intent. onStart compares them with the
 * totals to choose between the complete, cancelled, skip-heavy and normal-resume paths.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Button;

import com.zenlerio.jio.jiocore.ConnectionListener;
import com.zenlerio.jio.jiocore.DaemonManager;
import com.zenlerio.jio.jiocore.MessageListener;
import com.zenlerio.jio.jiocore.managers.AudioDataManager;
import com.zenlerio.jio.jiocore.managers.DataManager;
import com.zenlerio.jio.jiocore.managers.VideoDataManager;
import com.zenlerio.jio.jiocore.model.PrepareToReceiveMessage;
import com.zenlerio.jio.jiocore.utils.JioLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.data.TransferableDataClass;
import com.zenlerio.jio.jioswitch.ui.fragments.ConnectionLossDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.DataTransferFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.ExitConfirmDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.HotspotFailureDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.TransferBreakDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.TransferCancelDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements the dialog listener interfaces so that button presses in those dialogs reach
 * onButtonPressed by their button tag.
 */
public class ReceiverTransferHeavyClassesActivity extends BaseActivity implements
  TransferCancelDialogFragment.Listener,
  ConnectionLossDialogFragment.Listener,
  ExitConfirmDialogFragment.Listener,
  HotspotFailureDialogFragment.Listener{
    private static final JioLogger log = JioLogger.getInstance();

    private static final String LOG_TAG = "ReceiverTransferHeavyClassesActivity";

    /**
     * Id of the progress notification; updateTransferNotification and the bytes update in
     * TransferHandler both post under it, so each replaces the other's notification.
     */
    private static final int NOTIFICATION_TRANSFER_ID = 3;
    /**
     * Keys into transferManagers; the audio entry is cast to AudioDataManager and the video entry
     * to VideoDataManager.
     */
    private static final int DATA_TYPE_AUDIO = 12;
    private static final int DATA_TYPE_VIDEO = 14;

    /**
     * Values of Message.what that TransferHandler switches on; any other value is dropped without
     * effect.
     */
    private static final int MSG_POST_FRAGMENT_INIT      = 1;
    private static final int MSG_POST_TOTAL_BYTES_UPDATE = 2;
    private static final int MSG_POST_FILES_UPDATE       = 3;
    private static final int MSG_POST_CLASS_COMPLETE     = 4;
    private static final int MSG_POST_TRANSFER_COMPLETE  = 5;
    private static final int MSG_POST_TRANSFER_BREAK     = 6;
    private static final int MSG_POST_TRANSFER_REFRESH   = 7;

    /**
     * Passed to the fragment as the in-class byte count; no method here assigns it.
     */
    private long bytesTransferredInClass;

    /**
     * Cleared once the whole transfer completes, so onStop stops saving transfer state after that.
     */
    private boolean saveState = true;
    private int     filesTransferred = 0;
    private long    bytesTransferred = 0;
    private String  peerName;
    /**
     * Filled in onCreate by getTransferableDataClasses(true) and handed to each new fragment as a
     * parcelable list.
     */
    private ArrayList<TransferableDataClass> transferableDataClasses;
    /**
     * The handler is built in the field initializer and so binds to the looper of the thread that
     * constructs the activity, where every UI message is then handled.
     */
    private final Messenger messenger = new Messenger(new TransferHandler(this));
    /**
     * True when the sender asked to skip the heavy classes; onStart then stops the transfer
     * instead of showing progress.
     */
    private boolean skipHeavyClasses;

    public ReceiverTransferHeavyClassesActivity() {
        super("ReceiverTransferHeavyClassesActivity");
    }

    /**
     * Holds the activity only through a WeakReference, so a queued message does not keep a
     * destroyed activity alive; such messages are dropped once the reference clears.
     */
    private static class TransferHandler extends Handler {
        private final WeakReference<ReceiverTransferHeavyClassesActivity> activityRef;

        public TransferHandler(final ReceiverTransferHeavyClassesActivity activity) {
            this.activityRef = new WeakReference<ReceiverTransferHeavyClassesActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Each message first looks up whatever fragment is currently in the container; most
            // cases act only when it is a DataTransferFragment.
            final ReceiverTransferHeavyClassesActivity activity = this.activityRef == null ? null : (ReceiverTransferHeavyClassesActivity) this.activityRef.get();
            if(activity != null) {
                final FragmentManager fragmentMgr = activity.getSupportFragmentManager();
                final Fragment fragmentToShow = fragmentMgr.findFragmentById(R.id.fragment_container);

                switch(msg.what) {
                    // An empty container gets the fragment with a normal commit. An occupied one
                    // is replaced only while visible, with commitAllowingStateLoss, so a replace
                    // arriving after state is saved does not throw. When the activity is not
                    // visible the message is only logged.
                    case MSG_POST_FRAGMENT_INIT:
                        final FragmentTransaction fragTran = fragmentMgr.beginTransaction();
                        if(fragmentToShow == null) {
                            fragTran.add(R.id.fragment_container, activity.createFragment());
                            fragTran.addToBackStack((String) null);
                            fragTran.commit();
                        } else {
                            if(activity.isVisible) {
                                fragTran.replace(R.id.fragment_container, activity.createFragment());
                                fragTran.addToBackStack((String) null);
                                fragTran.commitAllowingStateLoss();
                            } else {
                                log.info(LOG_TAG, "mHandler.handleMessage: activity mIsVisible? " + activity.isVisible);
                            }
                        }
                        break;
                    // arg1 carries the data type of the finished class, as sent by
                    // onTransferCompleteForDataClass.
                    case MSG_POST_CLASS_COMPLETE:
                        final int dataType = msg.arg1;
                        log.info(LOG_TAG, "mHandler.handleMessage: MSG_POST_CLASS_COMPLETE dataType=" + dataType);
                        if((fragmentToShow != null) && (fragmentToShow instanceof DataTransferFragment)) {
                            // The fragment is also updated while checkingDefaultMessagingApp is
                            // set, so progress keeps flowing while another screen is in front for
                            // that check.
                            if(activity.isVisible || activity.checkingDefaultMessagingApp) {
                                ((DataTransferFragment) fragmentToShow).onClassComplete(dataType);
                            }
                        }
                        break;
                    case MSG_POST_FILES_UPDATE:
                        final int filesUpdate = msg.arg1;
                        if((fragmentToShow != null) && (fragmentToShow instanceof DataTransferFragment)) {
                            if(activity.isVisible || activity.checkingDefaultMessagingApp) {
                                ((DataTransferFragment) fragmentToShow).updateFilesTransferred(filesUpdate);
                            }
                        }
                        break;
                    case MSG_POST_TOTAL_BYTES_UPDATE:
                        // A message without a Long in obj leaves the difference at 0, so the
                        // percentage uses bytesTransferred alone; updateUIForTransferComplete
                        // sends such a message. The sum is stored back into bytesTransferred.
                        long bytesDiff = 0;
                        final Object totalBytesTransferredUpdateObj = msg.obj;
                        if(totalBytesTransferredUpdateObj instanceof Long) {
                            bytesDiff = (Long) totalBytesTransferredUpdateObj;
                        }
                        activity.bytesTransferred += bytesDiff;
                        final long totalBytesTransferred = activity.bytesTransferred;

                        // The notification is updated only in the opposite case from the fragment
                        // updates: no transfer fragment, or the activity neither visible nor
                        // checking the messaging app.
                        if((fragmentToShow == null) || !(fragmentToShow instanceof DataTransferFragment) || !(activity.isVisible || activity.checkingDefaultMessagingApp)) {
                            // A zero total gives 0% and avoids dividing by zero; for example 500
                            // of 2000 bytes gives 100 * 500 / 2000 = 25.
                            final int perCent = activity.totalBytesToTransfer == 0 ? 0 : (int) (100 * ((double) totalBytesTransferred) / ((double) activity.totalBytesToTransfer));
                            activity.notificationBuilder.setProgress(100, perCent, false);
                            activity.notificationManager.notify(NOTIFICATION_TRANSFER_ID, activity.notificationBuilder.build());
                        }
                        break;
                    case MSG_POST_TRANSFER_COMPLETE:
                        log.info(LOG_TAG, "mHandler.handleMessage: MSG_POST_TRANSFER_COMPLETE");
                        // arg1 is the unsupported video count from updateUIForTransferComplete;
                        // the fragment is told about it only when above zero, before it is told of
                        // completion.
                        final int unsupportedFiles = msg.arg1;
                        if((fragmentToShow != null) && (fragmentToShow instanceof DataTransferFragment)) {
                            if(activity.isVisible || activity.checkingDefaultMessagingApp) {
                                final DataTransferFragment transferFrag = (DataTransferFragment) fragmentToShow;
                                if(unsupportedFiles > 0) {
                                    transferFrag.showUnsupportedFiles(unsupportedFiles);
                                }
                                transferFrag.onTransferComplete();
                            }
                        }
                        break;
                    case MSG_POST_TRANSFER_BREAK:
                        log.info(LOG_TAG, "mHandler.handleMessage: MSG_POST_TRANSFER_BREAK");
                        // The lookup by tag keeps a second break dialog from opening while one is
                        // already showing.
                        final Fragment prevFrag = fragmentMgr.findFragmentByTag("TransferBreakDialogFragment");
                        log.debug(LOG_TAG, "mHandler.handleMessage: tbdf=" + prevFrag);
                        if(prevFrag == null) {
                            if(activity.isVisible) {
                                // showNow adds the dialog at once rather than on a later commit.
                                // The stored break flag is cleared only after the dialog has been
                                // shown.
                                new TransferBreakDialogFragment().showNow(fragmentMgr, "TransferBreakDialogFragment");
                                JioSwitchApplication.clearSetting("com.zenlerio.jio.jioswitch.error.transfer_break");
                            } else { // add a flag so we know to run this again in onResume()
                                JioSwitchApplication.setBooleanSetting("com.zenlerio.jio.jioswitch.error.transfer_break", true);
                            }
                        }
                        break;
                    case MSG_POST_TRANSFER_REFRESH:
                        if((fragmentToShow != null) && (fragmentToShow instanceof DataTransferFragment)) {
                            if(activity.isVisible || activity.checkingDefaultMessagingApp) {
                                ((DataTransferFragment) fragmentToShow).refreshTransferState();
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Builds the progress fragment from the current fields, so a fragment created after a restore
     * starts from the restored counters.
     */
    @Override
    protected Fragment createFragment() {
        final boolean isLocalAppsAvailable = JioSwitchApplication.getBooleanSetting("com.zenlerio.jio.jioswitch.local_apps_available");
        log.debug(LOG_TAG, "createFragment: localAppsAvailable? " + isLocalAppsAvailable);
        final Bundle extras = new Bundle();
        extras.putString("com.zenlerio.jio.jioswitch.target_group_name", this.peerName);
        // The fixed values 1 for transfer type and class are passed through as given.
        extras.putInt("com.zenlerio.jio.jioswitch.transfer_type", 1);
        extras.putInt("com.zenlerio.jio.jioswitch.transfer_class", 1);
        extras.putBoolean("com.zenlerio.jio.jioswitch.logging_enabled", true);
        extras.putBoolean("com.zenlerio.jio.jioswitch.local_apps_available", isLocalAppsAvailable);
        extras.putParcelableArrayList("com.zenlerio.jio.jioswitch.transferable_data_classes", this.transferableDataClasses);
        // The fragment bundle reuses the key that saved state uses for the item total, but here it
        // carries the byte total.
        extras.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_transferred", this.bytesTransferred);
        extras.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_transferred_in_class", this.bytesTransferredInClass);
        extras.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total", this.totalBytesToTransfer);
        return DataTransferFragment.newInstance(extras);
    }

    /**
     * Only logs the network state; a connection change starts no action on this screen.
     */
    @Override
    protected void handleNetworkConnectionChange() {
        log.warn(LOG_TAG, "handleNetworkConnectionChange: is the activity visible? " + this.isVisible + ", is on wifi? " + this.isOnWifi + ", is on box? " + this.isOnBox + ", is on hotspot? " + this.isOnHotspot + ", is transferring? " + this.isTransferring);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.info(LOG_TAG, "onCreate()");

        // When intent extras are present, the reads below overwrite the totals and the skip flag;
        // the transferred counters come from the saved state alone.
        if(savedInstanceState != null) {
            // These keys match those written in onSaveInstanceState; missing keys read as 0 or
            // false.
            this.totalItemsToTransfer = savedInstanceState.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
            this.totalBytesToTransfer = savedInstanceState.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes");
            this.skipHeavyClasses = savedInstanceState.getBoolean("com.zenlerio.jio.jioswitch.transfer_skip", false);
            this.filesTransferred = savedInstanceState.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_files_transferred");
            this.bytesTransferred = savedInstanceState.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_transferred");
            log.info(LOG_TAG, "onCreate: from savedInstanceState mTotalItemsToTransfer=" + this.totalItemsToTransfer + ", mTotalBytesToTransfer=" + this.totalBytesToTransfer + ", mSkipTransferHeavyClasses? " + this.skipHeavyClasses);
        }
        final Bundle extras = getIntentExtras();
        if(extras != null) {
            this.allJoynPeerDevice  = extras.getParcelable("com.zenlerio.jio.jioswitch.target_device");
            log.debug(LOG_TAG, "onCreate from intent: mAllJoynPeerDevice=" + this.allJoynPeerDevice);
            this.peerName = extras.getString("com.zenlerio.jio.jioswitch.target_device_label");
            log.debug(LOG_TAG, "onCreate from intent: mPeerName=" + this.peerName);
            this.totalItemsToTransfer     = extras.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
            this.totalBytesToTransfer     = extras.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes");
            this.skipHeavyClasses = extras.getBoolean("com.zenlerio.jio.jioswitch.transfer_skip", false);
        }
        log.debug(LOG_TAG, "onCreate from intent: mTotalItemsToTransfer=" + this.totalItemsToTransfer + ", mTotalBytesToTransfer=" + this.totalBytesToTransfer + ", mSkipTransferHeavyClasses=" + this.skipHeavyClasses);

        // Takes the application-wide wifi lock if it is not already held, to keep wifi up for the
        // rest of the transfer.
        if(!hasWifiLock()) {
            log.warn(LOG_TAG, "SHOULD WE ACQUIRE WIFI LOCK?");
            JioSwitchApplication.acquireWifiLock();
        }

        // Recorded before the managers are rewired below.
        registerActivityClass(getClass());
        this.transferableDataClasses = getTransferableDataClasses(true);

        log.warn(LOG_TAG, "onCreate: sTransferManagers=" + transferManagers);
        // When managers exist, the activity is marked as transferring and becomes each manager's
        // listener, so progress callbacks now reach this instance and not a previous screen.
        if(transferManagers != null) {
            this.isTransferring = true;
            for(final DataManager manager : transferManagers.values()) {
                log.warn(LOG_TAG, "onCreate: dataManager[" + manager.getDataType() + "]=" + manager + ", before listener=" + manager.listener);
                manager.setListener(this);
                log.warn(LOG_TAG, "onCreate: dataManager[" + manager.getDataType() + "]=" + manager + ", after listener=" + manager.listener);
                // Re-stores each manager under its own data type, which the DATA_TYPE lookups
                // elsewhere rely on.
                transferManagers.put(manager.getDataType(), manager);
            }

            // Receiver state is read from file only after every manager has this activity as its
            // listener.
            initReceiverStateFromFile();

            final AudioDataManager audioManager = (AudioDataManager) transferManagers.get(DATA_TYPE_AUDIO);
            log.warn(LOG_TAG, "onCreate.initReceiverStateFromFile: audioManager.mAudioIdMapping=" + (audioManager == null ? "-" : audioManager.audioIdMapping));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every start registers listeners and removes the background notification, since progress
        // is shown on screen while visible.
        log.info(LOG_TAG, "onStart: transferred so far: " + this.filesTransferred + "/" + this.totalItemsToTransfer + ", transfer complete? " + isTransferComplete());
        log.info(LOG_TAG, "onStart: transferred so far: " + this.bytesTransferred  + "/" + this.totalBytesToTransfer);

        addListeners();
        cancelTransferNotification();
        log.info(LOG_TAG, "onStart: mCheckingDefaultMessagingApp=" + this.checkingDefaultMessagingApp);
        checkDefaultMessagingApp();

        // With no totals from either source, both counts are 0 and 0 >= 0, so this branch is
        // taken.
        if(isTransferComplete()) {
            log.info(LOG_TAG, "onStart: transfer has completed");
            this.isTransferring = false;
            restoreDefaultMessagingApp();
            updateUIForTransferComplete();
            JioSwitchApplication.persistSettings();
        } else if(wasTransferCancelled()) {
            log.info(LOG_TAG, "onStart: transfer was cancelled");
            updateUIForTransferCancelled();
            JioSwitchApplication.persistSettings();
        } else if(this.skipHeavyClasses) {
            log.info(LOG_TAG, "onStart: skipping heavy");
            this.isTransferring = false;
            stopTransfers();
            finaliseTransferLog();
            restoreDefaultMessagingApp();
            refreshTransferUI();
            log.warn(LOG_TAG, "onStart: skipping heavy .. stop replication");
            stopReplication();
        } else {
            log.info(LOG_TAG, "onStart: normal resume mIsTransferring? " + this.isTransferring);
            // A normal resume only queues the fragment init; the handler adds or replaces the
            // fragment on its next turn.
            sendUiMessage(MSG_POST_FRAGMENT_INIT);
            if(transferManagers != null) {
                for(final DataManager manager : transferManagers.values()) {
                    log.warn(LOG_TAG, "onStart: dataManager[" + manager.getDataType() + "]=" + manager + ", before listener=" + manager.listener);
                }
            }
        }
        log.info(LOG_TAG, "onStart: DONE");
    }

    @Override
    public void onResume() {
        super.onResume();
        log.warn(LOG_TAG, "onResume");

        // A lost hotspot takes priority; an interrupted transfer is checked only when the hotspot
        // was not lost.
        if(wasHotspotLost()) {
            log.warn(LOG_TAG, "onResume: hotspot was lost");
            handleHotspotLost();
            JioSwitchApplication.persistSettings();
        } else if(wasTransferInterrupted()) {
            log.warn(LOG_TAG, "onResume: transfer was interrupted");
            this.isTransferring = false;
            // The init message is queued before the break message, so the fragment is in place
            // when the break dialog is handled.
            sendUiMessage(MSG_POST_FRAGMENT_INIT);
            sendUiMessage(MSG_POST_TRANSFER_BREAK);
            JioSwitchApplication.persistSettings();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        log.warn(LOG_TAG, "onPause");
    }

    /**
     * Transfer state is saved on every stop until completion clears saveState. A stop that is not
     * finishing leaves a progress notification behind; a finishing one drops the listeners.
     */
    @Override
    protected void onStop() {
        super.onStop();
        log.info(LOG_TAG, "onStop: isFinishing? " + isFinishing() + ", mIsTransferring? " + this.isTransferring + ", mSaveState? " + this.saveState);
        if(this.saveState) {
            saveTransferState();
        }
        if(!isFinishing()) {
            updateTransferNotification();
        } else {
            removeListeners();
        }
    }

    /**
     * Same calculation as the bytes update in the handler: a zero total gives 0%, otherwise 750 of
     * 3000 bytes gives 25.
     */
    private void updateTransferNotification() {
        final int perCent = this.totalBytesToTransfer == 0 ? 0 : (int) (100 * ((double) this.bytesTransferred) / ((double) this.totalBytesToTransfer));
        log.warn(LOG_TAG, "updateTransferNotification: perCent=" + perCent);
        this.notificationBuilder.setProgress(100, perCent, false);
        this.notificationManager.notify(NOTIFICATION_TRANSFER_ID, this.notificationBuilder.build());
    }

    /**
     * Writes the five values that onCreate reads back when savedInstanceState is not null.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", this.totalItemsToTransfer);
        outState.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", this.totalBytesToTransfer);
        outState.putBoolean("com.zenlerio.jio.jioswitch.transfer_skip", this.skipHeavyClasses);
        outState.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_files_transferred", this.filesTransferred);
        outState.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_transferred", this.bytesTransferred);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // removeListeners runs here as well as in onStop when finishing, so it can run twice for
        // one activity.
        log.debug(LOG_TAG, "onDestroy: mIsTransferring? " + (this.isTransferring ? "YES" : "NO") + ", mSaveState? " + (this.saveState ? "YES" : "NO"));
        removeListeners();
    }

    /*** message listener ***/
    @Override
    public void didReceiveTransferCancel() {
        // The stop is logged only if a transfer was running; the rest of the teardown runs in any
        // case.
        log.debug(LOG_TAG, "didReceiveTransferCancel: mIsTransferring? " + this.isTransferring);
        if(this.isTransferring) {
            logTransferStopped("Cancelled during media transfer.");
        }
        this.isTransferring = false;
        stopTransfers();
        finaliseTransferLog();
        cancelTransferNotification();
        stopReplication();
        if(isActivityInForeground()) {
            updateUIForTransferCancelled();
        } else { // transfer cancelled while outside activity .. finish as soon as we arrive
            transferCancelledInBackground = true;
        }
    }

    /**
     * Receiving completion from the peer ends the transfer and clears saveState, so later stops do
     * not save progress state.
     */
    @Override
    public void didReceiveTransferComplete() {
        log.debug(LOG_TAG, "didReceiveTransferComplete: HEAVY DATA COMPLETED, mAllJoynPeerDevice=" + this.allJoynPeerDevice);
        this.isTransferring = false;
        this.saveState = false;
        finaliseTransferLog();
        markInstoreCustomer();
        cancelTransferNotification();
        restoreDefaultMessagingApp();
        updateUIForTransferComplete();
        log.warn(LOG_TAG, "didReceiveTransferComplete: HEAVY DATA COMPLETED .. stop replication");
        stopReplication();
    }

    /**
     * Clears the instore customer setting rather than setting it.
     */
    private void markInstoreCustomer() {
        JioSwitchApplication.clearSetting("com.zenlerio.jio.jioswitch.instore_customer");
    }

    /**
     * Prepare-to-receive messages are only logged on this screen.
     */
    @Override
    public void didReceivePrepareToReceive(final PrepareToReceiveMessage prepareToReceive) {
        log.debug(LOG_TAG, "didReceivePrepareToReceive(" + prepareToReceive + ") - IGNORE");
    }

    /*** transfer listener ***/
    @Override
    public void onTransferError(final int errorCode) {
        // Only positive error codes raise the break dialog, and only before
        // updateUIForTransferComplete has set transferComplete.
        log.warn(LOG_TAG, "Transfer Error #" + errorCode + ", mIsTransferring? " + this.isTransferring + ", mTransferComplete? " + this.transferComplete);
        if (errorCode > 0 && !this.transferComplete) {
            sendUiMessage(MSG_POST_TRANSFER_BREAK);
        }
    }

    @Override
    public void onTransferClassStatus(final int status, final String message) {
        log.info(LOG_TAG, "transferClassStatus(" + status + "," + message + ")");
    }

    /**
     * The count is applied to the counters before progress is updated, so the progress step sees
     * the new count.
     */
    @Override
    public void onTransferProgress(final int dataType, final int count) {
        updateTransferredCount(dataType, count);
        updateTransferProgress(dataType, count);
    }

    /**
     * totalDataType is boxed into a Long and added to bytesTransferred by the handler. arg1
     * carries the data type, which the bytes case does not read.
     */
    @Override
    public void onTransferBytesProgress(final int dataType, final long totalDataType, final long dataTypeCount) {
        sendUiMessageWithLong(MSG_POST_TOTAL_BYTES_UPDATE, dataType, totalDataType);
    }

    /**
     * Settings are persisted after each finished class, so a restart keeps per-class progress.
     */
    @Override
    public void onTransferCompleteForDataClass(final int dataType, final int errorCount) {
        log.debug(LOG_TAG, "transferCompleteForDataClass(" + dataType + "," + errorCount + ") ");

        sendUiMessageWithArgs(MSG_POST_CLASS_COMPLETE, dataType, 0);

        JioSwitchApplication.persistSettings();
    }

    /*** button press ***/
    @Override
    public void onButtonPressed(final Button button) {
        // Buttons are told apart by their tag, which holds the id of their label string; unknown
        // tags go to the base class.
        final int buttonTag = getButtonTag(button);
        log.debug(LOG_TAG, "onButtonPressed: button tag = " + buttonTag);
        switch(buttonTag) {
            case R.string.button_cancel:
                showCancelTransferDialog();
                break;
            case R.string.button_view:
                showUnsupportedContent();
                break;
            case R.string.button_continue:
                showNextScreen();
                break;
            case R.string.button_exit:
                logTransferStopped("User exit during media transfer");
                finaliseTransferLog();
                cancelTransferNotification();
                exitTransfer();
                break;
            case R.string.exit_confirm_yes:
                // Tells the peer before stopping the local transfers, then exits the whole
                // application.
                sendTransferCancel();
                stopTransfers();
                finaliseTransferLog();
                cancelTransferNotification();
                exitApplication(true);
                break;
            case R.string.exit_confirm_no:
            case R.string.dialog_cancel_transfer_continue_button:
                log.debug(LOG_TAG, "continue transfer - do nothing the transfer will continue");
                break;
            // Local transfers are stopped before the cancel is sent to the sender, and the UI is
            // updated last, after replication has stopped.
            case R.string.dialog_cancel_transfer_cancel_button:
                log.debug(LOG_TAG, "onButtonPressed: need to cancel file requests, tell sender to stop announcing, then update UI");
                logTransferStopped("Cancelled during media transfer.");
                log.warn(LOG_TAG, "onButtonPressed: stop transfers");
                stopTransfers();
                log.warn(LOG_TAG, "onButtonPressed: MIGHT BE BETTER TO INTERRUPT RECEIVING BEFORE SENDING CANCEL TO SENDER");
                sendTransferCancel();
                log.warn(LOG_TAG, "onButtonPressed: finalise transfer log");
                finaliseTransferLog();
                log.warn(LOG_TAG, "onButtonPressed: cancel transfer notification");
                cancelTransferNotification();
                log.warn(LOG_TAG, "onButtonPressed: stop replication");
                stopReplication();
                log.warn(LOG_TAG, "onButtonPressed: update UI for transfer cancelled");
                updateUIForTransferCancelled();
                log.warn(LOG_TAG, "onButtonPressed: DONE");
                break;
            case R.string.dialog_broken_transfer_ok_button:
                // Runs the teardown only when the screen is not already closed, so a repeated
                // press does not stop transfers twice.
                if(!isClosed()) {
                    stopTransfers();
                    logTransferStopped("Break during media transfer.");
                    finaliseTransferLog();
                    cancelTransferNotification();
                    stopReplication();
                    handleTransferFailure();
                }
                break;
            // Hotspot failure only clears the notification before handling the failure; it does
            // not stop transfers or the log here.
            case R.string.dialog_hotspot_failure_button:
                log.debug(LOG_TAG, "onButtonPressed: dialog_hotspot_failure_button");
                cancelTransferNotification();
                handleTransferFailure();
                break;
            case R.string.dialog_connection_loss_ok_button:
                logTransferStopped("Connection lost during media transfer");
                stopTransfers();
                finaliseTransferLog();
                cancelTransferNotification();
                stopReplication();
                handleConnectionLoss();
                break;
            default:
                super.onButtonPressed(button);
                break;
        }
    }

    /**
     * Stops all transfers through the daemon and persists settings right after, so the stop
     * survives a restart.
     */
    @Override
    protected void stopTransfers() {
        log.debug(LOG_TAG, "stopTransfers");
        DaemonManager.getInstance().stopTransfers();
        log.debug(LOG_TAG, "stopTransfers done?");
        JioSwitchApplication.persistSettings();
    }

    /**
     * Reads the video manager without a null check and passes its unsupported file names to
     * UnsupportedContentActivity.
     */
    private void showUnsupportedContent() {
        final VideoDataManager videoManager = (VideoDataManager) transferManagers.get(DATA_TYPE_VIDEO);
        final ArrayList<String> unsupportedVideos = videoManager.getFilesNotSupported();
        log.warn(LOG_TAG, "showUnsupportedContent: videoManager.mFilesNotSupported=" + unsupportedVideos);

        final Intent intent = new Intent(this, UnsupportedContentActivity.class);
        intent.putExtra("com.zenlerio.jio.jioswitch.list_content", unsupportedVideos);
        launchActivity(intent, false);
    }

    /**
     * Both targets must be met; for example 10 of 10 items with 4000 of 5000 bytes still reports
     * incomplete.
     */
    private boolean isTransferComplete() {
        log.debug(LOG_TAG, "transferComplete() mTotalFilesTransferred=" + this.filesTransferred + ", mTotalItemsToTransfer=" + this.totalItemsToTransfer + ", mTotalBytesTransferred=" + this.bytesTransferred + ", mTotalBytesToTransfer=" + this.totalBytesToTransfer);
        final boolean transferComplete = ((this.filesTransferred >= this.totalItemsToTransfer) && (this.bytesTransferred >= this.totalBytesToTransfer));
        return transferComplete;
    }

    /**
     * Set by updateUIForTransferComplete; onTransferError checks it to suppress break dialogs
     * after completion.
     */
    private boolean transferComplete;

    /**
     * Stores any unsupported video names under "unsupported_videos" and counts them. It then
     * queues a bytes update without a Long, which refreshes the percentage from the current total,
     * followed by the completion message. With three unsupported videos, arg1 is 3 and the
     * fragment shows that count before completing.
     */
    private void updateUIForTransferComplete() {
        log.debug(LOG_TAG, "updateUIForTransferComplete:");
        log.debug(LOG_TAG, "updateUIForTransferComplete: files transferred " + this.filesTransferred + "/" + this.totalItemsToTransfer);
        log.debug(LOG_TAG, "updateUIForTransferComplete: bytes transferred " + this.bytesTransferred + "/" + this.totalBytesToTransfer);

        this.transferComplete = true;

        final VideoDataManager videoManager = (VideoDataManager) transferManagers.get(DATA_TYPE_VIDEO);
        log.warn(LOG_TAG, "updateUIForTransferComplete: any videos which may not be supported? " + (videoManager != null ? videoManager.unsupportedFiles.size() : "no"));

        int unsupportedVideos = 0;
        if(videoManager != null) {
            final ArrayList<String> videoNames = videoManager.getFilesNotSupported();
            if(!videoNames.isEmpty()) {
                storeContentList("unsupported_videos", videoNames);
                unsupportedVideos = videoNames.size();
                log.warn(LOG_TAG, "updateUIForTransferComplete: " + videoNames);
            }
        }

        sendUiMessage(MSG_POST_TOTAL_BYTES_UPDATE);
        sendUiMessageWithArgs(MSG_POST_TRANSFER_COMPLETE, unsupportedVideos, 0);
    }

    /**
     * Only asks the fragment to refresh its transfer state; nothing happens when it is not
     * showing.
     */
    private void refreshTransferUI() {
        sendUiMessage(MSG_POST_TRANSFER_REFRESH);
    }

    /***** ***** LISTENER MANAGEMENT ***** *****/
    @Override
    protected void addListeners() {
        // Registers for both message and connection callbacks. Hotspot listeners are added when
        // hotspots are supported, otherwise a network listener.
        log.debug(LOG_TAG, "addListeners sHotspotSupported? " + hotspotSupported + ", transfer type: " + transferType);
        final DaemonManager daemonManager = DaemonManager.getInstance();
        daemonManager.addListener((MessageListener) this);
        daemonManager.addListener((ConnectionListener) this);

        if(hotspotSupported) {
            addHotspotListeners();
        } else {
            registerNetworkListener(true);
        }
    }

    /**
     * Removes both hotspot and network listeners whichever one addListeners set up.
     */
    @Override
    protected void removeListeners() {
        final DaemonManager daemonManager = DaemonManager.getInstance();
        daemonManager.removeListener((ConnectionListener) this);
        daemonManager.removeListener((MessageListener) this);
        removeHotspotListeners();
        unregisterNetworkListener();
    }

    /***** ***** MESSAGING ***** *****/
    private void sendUiMessage(final int msgId) {
        // Message.obtain takes a message from the shared pool instead of allocating one; the
        // message is then queued to TransferHandler through the messenger.
        final Message msg = Message.obtain();
        msg.what = msgId;

        try {
            this.messenger.send(msg);
        } catch(final RemoteException e) {
            log.warn(LOG_TAG, "problem sending UI update message: " + e.toString());
        }
    }

    /**
     * arg1 carries the data type or the unsupported count; arg2 is sent as 0 and the handler never
     * reads it.
     */
    private void sendUiMessageWithArgs(final int msgId, final int arg1, final int arg2) {
        final Message msg = Message.obtain();
        msg.what = msgId;
        msg.arg1 = arg1;
        msg.arg2 = arg2;

        try {
            this.messenger.send(msg);
        } catch(final RemoteException e) {
            log.warn(LOG_TAG, "problem sending UI update message: " + e.toString());
        }
    }

    /**
     * The long is boxed into a Long in obj, which is the type the bytes update case checks with
     * instanceof before adding it.
     */
    private void sendUiMessageWithLong(final int msgId, final int arg1, final long dataObj) {
        final Message msg = Message.obtain();
        msg.what = msgId;
        msg.arg1 = arg1;
        msg.obj = dataObj;

        try {
            this.messenger.send(msg);
        } catch(final RemoteException e) {
            log.warn(LOG_TAG, "problem sending UI update message: " + e.toString());
        }
    }
}
