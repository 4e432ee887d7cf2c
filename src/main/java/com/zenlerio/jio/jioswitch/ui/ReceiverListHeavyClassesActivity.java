/*
 * Runs the receiving side's list screen for heavy data classes and moves it to the transfer screen
 * once the sender asks it to prepare. onCreate adds a DataClassListFragment, built from supported
 * and unsupported data classes, and creates the FTM if none exists. onStart rebinds existing data
 * managers to this activity. onResume either handles a cancelled, hotspot-lost or interrupted
 * session, or registers core listeners and starts hotspot or direct mode. Core callbacks then
 * refresh the remote device on a worker thread, launch ReceiverTransferHeavyClassesActivity on
 * prepare-to-receive, or reset transfer state on cancel, skip or error, using state shared through
 * the base class such as transferring, remoteDevice and allJoynPeerDevice.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.zenlerio.jio.jiocore.data.DataManager;
import com.zenlerio.jio.jiocore.messages.PrepareToReceive;
import com.zenlerio.jio.jiocore.CoreEventListener;
import com.zenlerio.jio.jiocore.ConnectionListener;
import com.zenlerio.jio.jiocore.CoreConnectionManager;
import com.zenlerio.jio.jiocore.SessionManager;
import com.zenlerio.jio.jiocore.utils.AppLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.fragments.BackPressConsumer;
import com.zenlerio.jio.jioswitch.ui.fragments.ButtonEventHolder;
import com.zenlerio.jio.jioswitch.ui.fragments.DataClassListFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.DialogCallbacks;
import com.zenlerio.jio.jioswitch.ui.fragments.ProgressFragment;

import java.util.ArrayList;

/**
 * Acts as the callback target for the list fragment's progress, item-select, button and back-press
 * events as well as the core events overridden below.
 */
public class ReceiverListHeavyClassesActivity
        extends BaseTransferActivity
        implements ProgressFragment.Listener,
        DialogCallbacks.ItemSelectCallback,
        ButtonEventHolder.ButtonEventListener,
        BackPressConsumer.BackPressListener {

    private static final AppLogger logger = AppLogger.getInstance();

    public ReceiverListHeavyClassesActivity() {
        super("ReceiverListHeavyClassesActivity");
    }

    @Override
    protected Fragment createFragment() {
        // getDataClasses(true) gives the classes the fragment shows as transferable, and
        // getDataClasses(false) gives those it shows as not transferable.
        ArrayList supportedDataClassArrayList = getDataClasses(true);
        logger.info("ReceiverListHeavyClassesActivity", "createFragment: supportedDataClassArrayList=" + supportedDataClassArrayList);

        ArrayList notSupportedDataClassArrayList = getDataClasses(false);
        logger.info("ReceiverListHeavyClassesActivity", "createFragment: notSupportedDataClassArrayList=" + notSupportedDataClassArrayList);

        logger.info("ReceiverListHeavyClassesActivity", "createFragment: mPeerDevice=" + remoteDevice);
        Bundle extras = new Bundle();
        // remoteDevice is null until didReceiveExchangeClassDefinitions copies it from
        // SessionManager, so the group name falls back to an empty string.
        extras.putString("com.zenlerio.jio.jioswitch.target_group_name", remoteDevice == null ? "" : remoteDevice.getLabel());
        // Transfer type 1 is the same value didReceivePrepareToReceive2 requires before it will
        // move to the transfer screen.
        extras.putInt("com.zenlerio.jio.jioswitch.transfer_type", 1);
        extras.putInt("com.zenlerio.jio.jioswitch.transfer_class", 1);
        // Totals start at zero here; the real item and byte totals arrive with PrepareToReceive
        // and are passed to the next activity instead.
        extras.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", 0);
        extras.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", 0L);
        extras.putParcelableArrayList("com.zenlerio.jio.jioswitch.transferable_data_classes", supportedDataClassArrayList);
        extras.putParcelableArrayList("com.zenlerio.jio.jioswitch.non_transferable_data_classes", notSupportedDataClassArrayList);
        Fragment fragment = DataClassListFragment.newInstance(extras);

        return fragment;
    }

    @Override
    protected void handleNetworkConnectionChange() {
        // Network changes are only logged on this screen; none of the flags changes any state
        // here.
        logger.warn("ReceiverListHeavyClassesActivity", "handleNetworkConnectionChange: "+
                "is the activity visible? " + activityVisible +
                ", is on wifi? " + connectedToWifi +
                ", is on box? " + connectedToBox +
                ", is on hotspot? " + connectedToHotspot +
                ", is transferring? " + transferring);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("ReceiverListHeavyClassesActivity", "onCreate");
        // Transfer mode is entered here only when the app is not yet initialized, while onDestroy
        // always calls exitTransferMode.
        if( !isAppInitialized() ) {
            JioSwitchApplication.enterTransferMode();
        }
        registerActivityClass(getClass());

        logger.debug("ReceiverListHeavyClassesActivity", "onCreate: DON'T initTransferStateFromFile");
        // The fragment is added only when the container is empty, so a recreated activity keeps
        // the fragment the FragmentManager restored instead of stacking a second copy.
        if( getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null ) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, createFragment())
                    .addToBackStack(null)
                    .commit();
        }

        logger.info("ReceiverListHeavyClassesActivity", "onCreate: mCheckingDefaultMessagingApp="+checkingDefaultMessagingApp);
        checkDefaultMessagingApp();

        // Create the FTM only if it does not exist yet
        if( !isFtmCreated() ) {
            logger.debug("ReceiverListHeavyClassesActivity", "onCreate: createFTM");
            CoreConnectionManager.getInstance().createFtm();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        logger.debug("ReceiverListHeavyClassesActivity", "onStart");
        // When data managers already exist, the screen counts as transferring and each manager is
        // reset and made to report to this activity rather than to whichever activity registered
        // it before.
        if (transferManagers != null) {
            transferring = true;
            for ( DataManager dataManager : transferManagers.values()) {
                logger.info("ReceiverListHeavyClassesActivity", "onStart: before reset dataManager="+dataManager.getState()+", listener="+dataManager.listener);
                dataManager.reset();
                dataManager.setListener(this);
                logger.info("ReceiverListHeavyClassesActivity", "onStart: after reset dataManager="+dataManager.getState()+", listener="+this);
                // Each manager is stored again under its own transfer class, so the map keeps the
                // same keys while every value now has this activity as listener.
                transferManagers.put(dataManager.getTransferClass(), dataManager);
            }
        }
        logger.debug("ReceiverListHeavyClassesActivity", "onStart: now sTransferManagers="+transferManagers);
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.info("ReceiverListHeavyClassesActivity", "onResume: add listeners - add in onCreate?");
        // The checks run in a fixed order: cancelled first, then hotspot lost, then interrupted.
        // Listeners are registered and hotspot or direct mode started only when none of them
        // holds, so a failed session does not open a new connection.
        if( isTransferCancelled() ) {
            logger.debug("ReceiverListHeavyClassesActivity", "onResume: transfer was cancelled");
            onTransferCancelled();
        } else if( isHotspotLost() ) {
            logger.warn("ReceiverListHeavyClassesActivity", "onResume: hotspot was lost");
            handleHotspotLost();
        } else if( isTransferInterrupted() ) {
            logger.warn("ReceiverListHeavyClassesActivity", "onResume: transfer was interrupted");
            handleTransferInterrupted();
        } else {
            addListeners();
            updateRemoteDeviceUi();
        }

        // Runs after every branch, so the stored transfer state is updated whichever path onResume
        // took.
        updateTransferState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        logger.debug("ReceiverListHeavyClassesActivity", "onPause: isFinishing? " + isFinishing());
        // When the activity is only going to the background, a notification is posted under id 3;
        // when it is finishing, the core listeners are removed at once rather than waiting for
        // onDestroy.
        if( !isFinishing() ) {
            notificationManager.notify(3, notificationBuilder.buildNotification());
        } else {
            removeListeners();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners are removed here as well, so removeListeners can run twice for a finishing
        // activity, once from onPause and once from onDestroy.
        JioSwitchApplication.exitTransferMode();

        removeListeners();
    }

    @Override
    public void didReceiveExchangeClassDefinitions() {
        logger.debug("ReceiverListHeavyClassesActivity", "didReceiveExchangeClassDefinitions"+" light classes? "+SessionManager.getInstance().isLightDataClasses());
        // Only heavy-class sessions react; when SessionManager reports light data classes the
        // callback just logs.
        if( !SessionManager.getInstance().isLightDataClasses() ) {
            // The refresh runs on a new thread, so the callback returns without waiting for
            // refreshSupportedClasses and the remote device lookup.
            Runnable updateTask = new Runnable() {
                public void run() {
                    refreshSupportedClasses();

                    logger.info("ReceiverListHeavyClassesActivity", "didReceiveExchangeClassDefinitions updateSupportedLocalDataClasses done? "+ supportedClassesUpdated);
                    logger.info("ReceiverListHeavyClassesActivity", "didReceiveExchangeClassDefinitions: mAllJoynPeerDevice="+allJoynPeerDevice);
                    logger.info("ReceiverListHeavyClassesActivity", "didReceiveExchangeClassDefinitions: mAllJoynPeerDevice id = "+
                      (allJoynPeerDevice == null ? "" : allJoynPeerDevice.getId())
                    );
                    // remoteDevice is read again from SessionManager before updateRemoteDeviceUi,
                    // so the UI shows the device the class exchange reported.
                    remoteDevice = SessionManager.getInstance().getRemoteDevice();
                    logger.info("ReceiverListHeavyClassesActivity", "didReceiveExchangeClassDefinitions: mRemoteDevice="+ remoteDevice);
                    logger.info("ReceiverListHeavyClassesActivity", "didReceiveExchangeClassDefinitions: mRemoteDevice label = "+
                      (remoteDevice == null ? "" : remoteDevice.getLabel())
                    );
                    logger.info("ReceiverListHeavyClassesActivity", "didReceiveExchangeClassDefinitions: mRemoteDevice is declared android? "+
                      (remoteDevice == null ? false : remoteDevice.isAndroid())
                    );

                    updateRemoteDeviceUi();
                }
            };

            Thread updateThread = new Thread(updateTask);
            updateThread.start();
        }
    }

    @Override
    public void didReceivePrepareToReceive2(final PrepareToReceive prepareToReceive) {
        logger.debug("ReceiverListHeavyClassesActivity", "didReceivePrepareToReceive: ProgressSetup jsonObject=" + prepareToReceive.getJsonObject());
        // Any transfer type other than 1 is logged and ignored, so this screen never starts a
        // transfer for another type.
        if( prepareToReceive.getTransferType() != 1 ) {
            logger.warn("ReceiverListHeavyClassesActivity", "didReceivePrepareToReceive: received a prepare call for light data!!");
        } else {
            final Intent intent = new Intent(this, ReceiverTransferHeavyClassesActivity.class);
            Runnable updateTask = new Runnable() {
                public void run() {
                    int itemsTransferred = prepareToReceive.getItemsTransferred();
                    int itemsTotal = prepareToReceive.getItemsTotal();
                    long bytesTransferred = prepareToReceive.getBytesTransferred();
                    long bytesTotal = prepareToReceive.getBytesTotal();
                    logger.info("ReceiverListHeavyClassesActivity", "didReceivePrepareToReceive: items transferred="+itemsTransferred+"/"+itemsTotal+", bytes transferred="+
                      bytesTransferred+"/"+bytesTotal
                    );
                    // The transfer is marked as resuming when either check passes, so the next
                    // screen treats a pending transfer and a resumable one alike.
                    boolean pendingTransfer = hasPendingTransfer(prepareToReceive) || hasResumableTransfer(prepareToReceive);
                    logger.warn("ReceiverListHeavyClassesActivity", "didReceivePrepareToReceive: transfer is resuming? " +
                      (pendingTransfer ? "YES" : "NO")
                    );

                    // Extras from the earlier transfer are reused when present, with the resume
                    // flag, type and totals written over them; otherwise a new Bundle is used.
                    Bundle extras = getTransferExtras();
                    if( extras == null ) extras = new Bundle();
                    extras.putBoolean("com.zenlerio.jio.jioswitch.transfer_resume", pendingTransfer);
                    extras.putInt("com.zenlerio.jio.jioswitch.transfer_type", 1);

                    // These values replace the zeros the list fragment was given, using the item
                    // and byte totals from the sender's PrepareToReceive.
                    extras.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", itemsTotal);
                    extras.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", bytesTotal);
                    extras.putString("com.zenlerio.jio.jioswitch.target_device_label", (remoteDevice == null
                      ? ""
                      : remoteDevice.getLabel()
                    ));
                    extras.putParcelable("com.zenlerio.jio.jioswitch.target_device", allJoynPeerDevice);
                    logger.info("ReceiverListHeavyClassesActivity", "didReceivePrepareToReceive() extras: " + extras);
                    intent.putExtras(extras);

                    launchActivity(intent, true);
                }
            };

            Thread updateThread = new Thread(updateTask);
            updateThread.start();
        }
    }

    /**
     * Skips this screen when asked to show screen 2.
     *
     * @param screen the screen requested by the peer
     */
    @Override
    public void didReceiveShowScreen2(int screen) {
        logger.info("ReceiverListHeavyClassesActivity", "didReceiveShowScreen("+ screen +")");
        // Any screen other than 2 is only logged. For screen 2 the message reads "Skipped Photos,
        // Videos, Music and Applications." when SessionManager reports applications as supported,
        // otherwise "Skipped Photos, Videos and Music.", and the transfer state is then reset
        // before the transfer screen resumes.
        if( screen == 2 ) {
            String message = "Skipped Photos, Videos";
            if (SessionManager.getInstance().isApplicationsSupported()) {
                message += ", Music and Applications.";
            } else {
                message+=" and Music.";
            }
            showMessage(message);
            transferring = false;
            resetTransferState();
            resumeTransferScreen();
        }
    }

    @Override
    public void didReceiveTransferCancel2() {
        logger.info("ReceiverListHeavyClassesActivity", "didReceiveTransferCancel() mIsTransferring: " + transferring);
        // The cancel message is shown only if a transfer was running; the flag is cleared and
        // state reset either way.
        if( transferring ) {
            showMessage("Cancelled media transfer.");
        }
        transferring = false;
        updateTransferState();

        resetTransferState();
        // Cancellation is handled at once only while the activity is resumed; otherwise
        // cancelPendingOnResume records it instead of acting while the activity is in the
        // background.
        if( isResumed() ) {
            onTransferCancelled();
        } else {
            cancelPendingOnResume = true;
        }
    }

    @Override
    public void onTransferError( final int errorCode ) {
        logger.warn("ReceiverListHeavyClassesActivity", "Transfer Error #" + errorCode);
        // Only positive error codes interrupt the transfer; zero or negative codes are just
        // logged.
        if( errorCode > 0 ) {
            // handleTransferInterrupted is posted to the handler instead of being called directly,
            // so it runs on the handler's thread rather than on the thread that reported the
            // error.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleTransferInterrupted();
                }
            });
        }
    }

    @Override
    public void onButtonPressed3(Button button) {
        logger.info("ReceiverListHeavyClassesActivity", "onButtonPressed("+button+")");
        // getButtonId maps the pressed button to the string resource of its label, and each case
        // below reacts to one of those labels.
        switch( getButtonId( button ) ) {
            case R.string.dialog_connection_loss_ok_button:
                showMessage("Connection lost during media transfer.");
                resetTransferState();
                updateTransferState();
                showConnectionLost();
                break;
            case R.string.dialog_hotspot_failure_button:
                // The hotspot failure path calls stopTransfer but not resetTransferState, unlike
                // the connection-loss and broken-transfer paths.
                showMessage("Hotsport failure during media transfer.");
                stopTransfer();
                updateTransferState();
                logger.info("ReceiverListHeavyClassesActivity", "onButtonPressed: dialog_hotspot_failure_button");
                showTransferFailed();
                break;
            case R.string.dialog_broken_transfer_ok_button:
                showMessage("Break during media transfer.");
                resetTransferState();
                updateTransferState();
                showTransferFailed();
                break;
            // The cancel button only opens the confirm dialog; its answer comes back here as the
            // cancel-transfer cancel or continue button.
            case R.string.button_cancel:
                logger.info("ReceiverListHeavyClassesActivity", "ask user if they really want to cancel the transfer?");
                showCancelDialog();
                break;
            // A confirmed cancel stops the transfer, resets and saves the state, and then runs the
            // same onTransferCancelled path as a cancel from the peer.
            case R.string.dialog_cancel_transfer_cancel_button:
                logger.info("ReceiverListHeavyClassesActivity", "cancel transfer");
                showMessage("Cancelled media transfer.");
                stopTransfer();
                resetTransferState();
                updateTransferState();
                onTransferCancelled();
                break;
            case R.string.dialog_cancel_transfer_continue_button:
            // nothing to do
            break;

            // A confirmed exit stops and resets the transfer like a cancel, but ends with
            // finishTransfer(true) instead of onTransferCancelled.
            case R.string.exit_confirm_yes:
                showMessage("User exited during media transfer.");
                stopTransfer();
                resetTransferState();
                updateTransferState();
                finishTransfer(true);
                break;
            case R.string.exit_confirm_no:
            // nothing to do
            break;
            // Labels not handled here go to the base activity.
            default:
                super.onButtonPressed3(button);
                break;
        }
    }

    /**
     * Registers this activity for connection and event callbacks first, then opens the link:
     * hotspot mode when hotspotSupported is set, otherwise direct mode.
     */
    @Override
    protected void addListeners() {
        logger.info("ReceiverListHeavyClassesActivity", "addListeners"+" sHotspotSupported? "+hotspotSupported+", transfer type: "+transferType);
        CoreConnectionManager connM = CoreConnectionManager.getInstance();
        connM.addConnectionListener((ConnectionListener)this);
        connM.addEventListener((CoreEventListener)this);
        if( hotspotSupported ) {
            startHotspotMode();
        } else {
            startDirectMode(true);
        }
    }

    /**
     * Undoes addListeners by unregistering both callbacks, then stops hotspot listening and clears
     * the hotspot state.
     */
    @Override
    protected void removeListeners() {
        CoreConnectionManager cnM = CoreConnectionManager.getInstance();
        cnM.removeEventListener((CoreEventListener)this);
        cnM.removeConnectionListener((ConnectionListener)this);
        stopHotspotListening();
        clearHotspotState();
    }
}
