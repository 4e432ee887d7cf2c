/*
 * Receiver screen that answers the sender's transfer setup after the needed runtime permissions
 * have been checked, then moves on to the transfer screen. onPrepareToReceive saves the setup and
 * reads the offered data types. On Android M and later, checkPermissionsForManagers collects the
 * permissions that supported types still lack, and checkPermissions either requests them with code
 * 100 or proceeds at once. Proceeding always follows the same order: getProgressSetup builds the
 * reply JSON, updateLocalDataClassesFromSetup starts ReceiverTransferMergeClassesActivity, and
 * sendProgressSetup sends the reply. Listeners are added in onResume only when the transfer is
 * neither finished nor interrupted, and they are removed in onPause and onDestroy. onButtonPressed
 * handles the cancel, exit, connection-loss and failure dialogs.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.zenlerio.jio.jiocore.JioClassDefinitions;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.media.DataManager;
import com.zenlerio.jio.jiocore.model.TransferProgress;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.ThreadManager;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.card.CardManager;
import com.zenlerio.jio.jioswitch.model.DataClassInfo;
import com.zenlerio.jio.jioswitch.ui.fragments.BasePeerTransferFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.CancelTransferDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.DataClassListFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.ExitConfirmDialog;
import com.zenlerio.jio.jioswitch.ui.fragments.Marker;
import com.zenlerio.jio.jioswitch.utils.StatusListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receiver screen that checks the permissions needed for the offered data classes before the transfer starts.
 */
public class ReceiverListMergeClassesActivity extends BasePeerTransferActivity
        implements BasePeerTransferFragment.OnButtonPressedListener, ExitConfirmDialog.OnButtonPressedListener,
            Marker,CancelTransferDialogFragment.CancelTransferListener,StatusListener {

    private static final String TAG = "ReceiverListMergeClassesActivity";
    private static final FileLogger log = FileLogger.getInstance();

    /**
     * The data types listed in the sender's latest setup. getProgressSetup reports only these.
     */
    private ArrayList<Integer> dataTypes;
    /**
     * Setup received in onPrepareToReceive, kept so that the permission result callback can still
     * pass it on after the system dialog closes.
     */
    private TransferProgress pendingSetup;
    /**
     * Set when a cancel arrives while isUIValid is false, so the cancelled UI cannot be shown at
     * that moment.
     */
    private boolean pendingUiUpdate;
    private boolean resumeHandled;
    /**
     * Maps each permission requested to the data type that needs it; it is rebuilt on each check,
     * and a permission shared by several types maps to the last type listed.
     */
    private HashMap<String, Integer> permissionToDataType;

    public ReceiverListMergeClassesActivity() {
        super("ReceiverListMergeClassesActivity");
    }


    /**
     * Relies on dataTypes already being set by onPrepareToReceive; a data class is reported only
     * if the sender offered its type.
     */
    private String getProgressSetup(){
       JSONObject progressSetup = new JSONObject();
        try {
            // The reply carries type 101, the receiver's item count, and under
            // "progress.setup.key.list" one receiver progress entry per offered class.
            progressSetup.put("data.type", 101);
            progressSetup.put("data.count", totalItemsToTransfer);
            if (BasePeerTransferActivity.dataClasses != null) {
                JSONArray dataClassArray = new JSONArray();
                StringBuilder commentSb = new StringBuilder();
                for (DataClassInfo info : BasePeerTransferActivity.dataClasses.values()) {
                    JSONObject jo = info.toReceiverProgressJson();
                    if (dataTypes.contains(info.getType())) {
                        dataClassArray.put(jo);
                        // Labels of offered but not permitted classes are joined with ", ", so
                        // denying two classes labelled Contacts and Photos gives "Contacts,
                        // Photos" in the order of dataClasses.values().
                        if(!info.isPermitted()){
                            if (commentSb.length() > 0) {
                                commentSb.append(", ");
                            }
                            commentSb.append(info.getLabel());
                        }
                    }
                }
                progressSetup.put("progress.setup.key.list", dataClassArray);
                log.debug(TAG, "receiver getProgressSetup= " + progressSetup.toString());
                if (commentSb.length() > 0) {
                    String comment = getResources().getString(R.string.log_comment_denied, commentSb.toString());
                    // The denied-classes comment goes to the transfer log only if its service is
                    // connected; otherwise it is logged as an error and not kept.
                    if (transferLogServiceConnected) {
                        transferLogService.addComment(comment);
                    } else{
                        log.error(TAG, "getProgressSetup: NEED TO HOLD COMMENT UNTIL TRANSFER LOG SERVICE IS AVAILABLE");
                    }
                }
            }
        } catch (JSONException e) {
            // On a JSONException the fields already added are still returned, so the reply can be
            // incomplete.
            log.error(TAG, "getProgressSetup: problem creating progress setup: " + e.toString());
        }
       return progressSetup.toString();
    }

    @Override
    protected void clearListeners() {
        log.debug(TAG, "clearListeners: transfer type: " + transferType);
        JioReplicationClient jioClient = JioReplicationClient.getInstance();
        // Undoes what addListeners sets, and also unregisters the connection listener; this runs
        // from both onPause and onDestroy.
        jioClient.unsetDeviceDiscoveryListener(ReceiverListMergeClassesActivity.this);
        jioClient.unsetClientListener(this);
        unregisterConnectionListener();

    }

    @Override
    protected Fragment createContentFragment() {
        ArrayList<DataClassInfo> listData = getDataClassesForTransfer(true);
        Bundle args = new Bundle();
        // The receiver list opens with transfer type 1, class 0 and zero totals; the group name is
        // empty when no remote device is known.
        args.putString("com.zenlerio.jio.jioswitch.target_group_name", this.remoteDevice == null ? "" : this.remoteDevice.getCombinedName());
        args.putInt("com.zenlerio.jio.jioswitch.transfer_type", 1);
        args.putInt("com.zenlerio.jio.jioswitch.transfer_class", 0);
        args.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", 0);
        args.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", 0);
        args.putParcelableArrayList("com.zenlerio.jio.jioswitch.transferable_data_classes", listData);
        return DataClassListFragment.newInstance(args);
    }


    @Override
    protected void handleNetworkConnectionChange() {
        // Only logs the connection and transfer state; a network change causes no other action on
        // this screen.
        log.error(TAG, "handleNetworkConnectionChange: is the activity visible? " + isVisible + ", is on wifi? " + isOnWifi + ", is on box? " + isOnBox + ", is on hotspot? " + isOnHotspot + ", is transferring? " + isTransferring);
    }

    protected void addListeners() {
        log.debug(TAG, "addListeners: transfer type: " + transferType);
        JioReplicationClient jioClient = JioReplicationClient.getInstance();
        // Called from onResume when the transfer is neither finished nor interrupted, so callbacks
        // arrive only while the screen is in the foreground.
        jioClient.setClientListener(this);
        jioClient.setDeviceDiscoveryListener(ReceiverListMergeClassesActivity.this);

    }

    public void updateLocalDataClassesFromSetup(TransferProgress setup) {
        log.debug(TAG, "updateLocalDataClassesfromSetup(" + setup.toJsonString() + ")");

        // The please-wait dialog is turned off with the current time as the cut-off.
        long turnOffDialogAt = System.currentTimeMillis();
        log.error(TAG, "updateLocalDataClassesfromSetup: turnOffPleaseWait [" + turnOffDialogAt + "]");
        turnOffPleaseWait(turnOffDialogAt);

        Intent intent = new Intent(this, ReceiverTransferMergeClassesActivity.class);
        int transferred = setup.getItemsSent();
        int total = setup.getCount();
        long bytesSent = setup.getBytesSent();
        long bytesTotal = setup.getBytes();
        log.debug(TAG, "updateLocalDataClassesfromSetup: items transferred=" + transferred + "/" + total +
                ", bytes transferred=" + bytesSent + "/" + bytesTotal);
        boolean isTransferResuming = updateNotTransferringLocalDataClasses(setup);
        // Because updateTotalsExpectedLocalDataClasses comes before the ||, it runs even when the
        // first update already reported a resume, so both updates always apply to the local
        // classes.
        isTransferResuming = updateTotalsExpectedLocalDataClasses(setup) || isTransferResuming;

        log.error(TAG, "updateLocalDataClassesfromSetup: transfer is resuming? " + (isTransferResuming ? "YES" : "NO"));

        // For a new transfer, the current transfer card is completed and the peer is logged; for a
        // resumed one, both steps are skipped.
        if (!isTransferResuming) {
            CardManager.getInstance(this).completeCurrentTransfer();
            CardManager.getInstance(this).logPeerDevice(remoteDevice);
        }
        // The extras this screen received are passed on and extended, so for example a setup with
        // count 40 and 1000000 bytes sends those totals together with the resume flag.
        Bundle extras = getIntentExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        log.debug(TAG, "updateLocalDataClassesfromSetup: mAllJoynPeerDevice=" + peerDevice);
        log.debug(TAG, "updateLocalDataClassesfromSetup: mRemoteDevice=" + remoteDevice);
        extras.putBoolean("com.zenlerio.jio.jioswitch.transfer_resume", isTransferResuming);
        extras.putInt("com.zenlerio.jio.jioswitch.transfer_type", 1);
        extras.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", total);
        extras.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", bytesTotal);
        extras.putString("com.zenlerio.jio.jioswitch.target_device_label", this.remoteDevice == null ? "" : this.remoteDevice.getCombinedName());
        extras.putParcelable("com.zenlerio.jio.jioswitch.target_device", peerDevice);
        intent.putExtras(extras);

        log.debug(TAG, "updateLocalDataClassesfromSetup: change to transfer light screen");
        // The next screen is started before logTransferItemsExpected records the expected items.
        startNextActivity(intent, true);
        logTransferItemsExpected();
    }


    @Override
    public void onTransferCancel(){
        log.debug(TAG, "didReceiveTransferCancel() mIsTransferring: " + isTransferring);
        // The cancel message is logged only if a transfer was in progress, but the flag is cleared
        // and the log is finalised in every case.
        if (isTransferring) {
            logTransferMessage("Cancelled data transfer.");
        }
        isTransferring=false;
        finaliseTransferLog();
        log.debug(TAG, "didReceiveTransferCancel() isUIValid? " + isUIValid());
        if (isUIValid()) {
            onTransferCancelled();
        } else {
            pendingUiUpdate = true;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String targetDeviceId = getIntent().getStringExtra("com.zenlerio.jio.jioswitch.target_device_id");
        log.error(TAG, "onCreate: target peerId=" + targetDeviceId + ", peer type? " + peerType + ", transfer type=" + transferType);
        // Transfer state is set up before the remote peer is read and before logging and the
        // notification start.
        initTransferState(false);
        remoteDevice = JioClassDefinitions.getInstance().getRemotePeerDevice();
        log.debug(TAG, "onCreate: mRemoteDevice= " + remoteDevice);

        // The counts of this receive session are held here until the log service connects.
        createTransferLogArray();
        startLogging();
        // The ongoing notification points back to this activity with the same extras.
        initTransferNotification(ReceiverListMergeClassesActivity.class, getIntentExtras(),1);
        // The result is OK as soon as the screen is created, whatever happens to the transfer
        // later.
        setResult(Activity.RESULT_OK);
        log.debug(TAG, "onCreate: DONE");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log.debug(TAG, "onDestroy()");
        clearListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        log.error(TAG, "onPause: isFinishing? " + isFinishing());
        clearListeners();
    }

    /**
     * Code 100 is the one used in checkPermissions. Grants are applied first so the
     * setup JSON reflects the updated permitted flags. Other request codes are only logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            handlePermissionResults(permissions, grantResults);
            String progressSetup = getProgressSetup();
            // pendingSetup is the setup saved by onPrepareToReceive before the permission dialog
            // was shown.
            updateLocalDataClassesFromSetup(pendingSetup);
            JioReplicationClient.getInstance().sendProgressSetup(progressSetup);
        }
        log.info(TAG, "onRequestPermissionsResult: permissions: " + Arrays.toString(permissions));
        log.info(TAG, "onRequestPermissionsResult: grantResults: " + Arrays.toString(grantResults));
    }


    @Override
    public void onResume() {
        super.onResume();
        log.debug(TAG, "onResume");

        // Exactly one branch runs: finished transfers go to the cancelled UI, interrupted ones to
        // the break UI, and only otherwise are listeners added and the list refreshed.
        resumeHandled = false;
        if (isTransferFinished()) {
            log.info(TAG, "onResume: transfer was cancelled");
            onTransferCancelled();
        } else if (isTransferInterrupted()) {
            log.error(TAG, "onResume: transfer was interrupted");
            updateUIForTransferBreak();
        } else {
            addListeners();
            updateFragment();
        }
        log.debug(TAG, "onResume: DONE");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When managers already exist, each one is reset, made to report to this activity and
        // stored again under its own data type, and the transfer counts as in progress.
        if (transferManagers != null) {
            isTransferring = true;
            for (DataManager manager : transferManagers.values()) {
                manager.resetTransfer();
                manager.setListener(this);
                transferManagers.put(manager.getDataType(), manager);
            }

            log.debug(TAG, "onStart: updated sTransferManagers=" + transferManagers);
        }
        log.debug(TAG, "onStart: DONE");
    }

    private void checkPermissionsForManagers(ArrayList<Integer> dataType) {
        log.debug(TAG, "checkPermissionsForManagers: dataTypes "+dataType);
        permissionToDataType = new HashMap<String,Integer>();
        ArrayList<String> permissionsToCheck = new ArrayList<>();
        // Every offered type needs an entry in dataClasses, because isSupported is called on each
        // lookup; unsupported types create no manager and ask for no permissions.
        for (int i = 0; i < dataType.size(); i++) {
            int type = dataType.get(i);
            log.debug(TAG, "checkPermissionsForManagers:  dataType["+i+"]"+String.valueOf(BasePeerTransferActivity.dataClasses.get(type))+" transfer supported? ");
            if (BasePeerTransferActivity.dataClasses.get(type).isSupported()) {
                DataManager manager = createTransferManager(type);
                log.debug(TAG, "checkPermissionsForManagers  manager = "+manager);
                // For example, if type 3 is unsupported and type 7 needs two missing permissions,
                // the list holds those two and both map to 7.
                if (!manager.arePermissionsGranted()) {
                    log.debug(TAG, "checkPermissionsForManagers:  manager.arePermissionsGranted ? = "+manager.arePermissionsGranted());
                    String[] requiredPermissions = manager.getPermissions();
                    for (String permission : requiredPermissions) {
                        permissionsToCheck.add(permission);
                        log.debug(TAG, "checkPermissionforManagers: require " + permission);
                        permissionToDataType.put(permission,dataType.get(i));
                    }
                }
            }
        }
        // An empty list is passed on as well; checkPermissions then proceeds directly if
        // getPermissionsRequired returns nothing.
        checkPermissions(permissionsToCheck);

    }

    @Override
    public void onPrepareToReceive(TransferProgress setup) {
        pendingSetup = setup;
        JSONArray transferring = setup.getSetupKeyList();
        log.debug(TAG, "didReceivePrepareToReceive: jsonString=" + setup.toJsonString());

        log.debug(TAG, "didReceivePrepareToReceive: transferring=" + transferring);

        // A missing key list counts as zero classes, and an entry without "class.data.type" is
        // skipped after its exception is printed.
        int numDataClasses = transferring == null ? 0 : transferring.length();
        log.debug(TAG, "didReceivePrepareToReceive: there are " + numDataClasses + " data classes");

        ArrayList<Integer> dataTypes = new ArrayList<>();
        for (int i = 0; i < numDataClasses; i++) {
            try {
                dataTypes.add(transferring.getJSONObject(i).getInt("class.data.type"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.dataTypes = new ArrayList<>();
        this.dataTypes = dataTypes;
        // Before Android M there are no runtime permissions to ask for, so the reply is built and
        // sent straight away.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            checkPermissionsForManagers(dataTypes);
        } else {

           String progressSetup = getProgressSetup();
            updateLocalDataClassesFromSetup(pendingSetup);
            JioReplicationClient.getInstance().sendProgressSetup(progressSetup);
        }
    }


    @SuppressLint("InlinedApi")
    protected void checkPermissions(final ArrayList<String> permissions) {
        log.info(TAG, "checkPermissions: permissionsToCheck " + permissions);
        // Returns early below M; onPrepareToReceive already answers on those versions without
        // calling this.
        if (!isAtLeastMarshmallow()) {
            return;
        }
        log.info(TAG, "checkPermissions");
        Runnable validatePermissionsTask = new Runnable() {
            @Override
            public void run() {
                // The check is handed to ThreadManager.execute under the name "checkPermissions";
                // request code 100 matches the branch in onRequestPermissionsResult.
                String[] permissionsToQueryFor = getPermissionsRequired(permissions);
                if (permissionsToQueryFor.length > 0) {
                    log.info(TAG, "checkPermissions: we require " + permissionsToQueryFor.length + " permissions");
                    requestAppPermissions(permissionsToQueryFor, 100);
                } else {
                    // When nothing needs asking, this follows the same order as the permission
                    // result path: build the reply, move to the transfer screen, then send the
                    // reply.
                    String progressSetup = getProgressSetup();
                    updateLocalDataClassesFromSetup(pendingSetup);
                    JioReplicationClient.getInstance().sendProgressSetup(progressSetup);
                }
            }
        };
        ThreadManager.getInstance().execute(validatePermissionsTask, "checkPermissions");

    }

    @Override
    public void onButtonPressed(Button button) {
        log.debug(TAG, "onButtonPressed(" + button + ")");

        switch (getButtonTag(button)) {
            // Confirming the cancel dialog tells the sender to stop, finalises the log and shows
            // the cancelled state.
            case R.string.dialog_cancel_transfer_cancel_button:
                log.error(TAG, "cancel transfer");
                logTransferMessage("Cancelled data transfer.");
                signalSenderToCancel();
                finaliseTransferLog();
                onTransferCancelled();
                break;
            // The plain cancel button only opens the confirmation dialog; nothing is cancelled
            // until its cancel button is pressed.
            case R.string.button_cancel://CANCEL BUTTON ITEM TAG
                log.debug(TAG, "ask user if they really want to cancel the transfer?");
                showTransferCancelDialog();
                break;
            case R.string.dialog_connection_loss_ok_button:
                logTransferMessage("Connection lost during data transfer.");
                log.debug(TAG, "resetDefaultMessagingApp after connection loss ok");
                onSetAsDefaultPrompt();
                finaliseTransferLog();
                gotoConnectionControl();
                break;
            case R.string.dialog_broken_transfer_ok_button:
                log.debug(TAG, "resetDefaultMessagingApp after break in transfer");
                onSetAsDefaultPrompt();
                logTransferMessage("Break during data transfer.");
                finaliseTransferLog();
                gotoActivityRestart();
                break;
            // Continuing the transfer or declining to exit leaves everything unchanged.
            case R.string.dialog_cancel_transfer_continue_button:
            case R.string.exit_confirm_no:
                break;
            case R.string.exit_confirm_yes:
                logTransferMessage("User exit during data transfer");
                log.debug(TAG, "resetDefaultMessagingApp after exit confirmed");
                onSetAsDefaultPrompt();
                // The sender is signalled before the log is finalised and the app exits.
                signalSenderToCancel();
                finaliseTransferLog();
                exitApp(true);
                break;
            case R.string.dialog_hotspot_failure_button:
                log.error(TAG, "onButtonPressed: dialog_hotspot_failure_button");
                logTransferMessage("HotSpot failed.");
                finaliseTransferLog();
                gotoActivityRestart();
                break;
            // Tags not handled here are passed to BasePeerTransferActivity.
            default:
                super.onButtonPressed(button);
                break;
        }
    }

    private void setDataTypeEnabled(boolean enabled, int dataType) {
        DataClassInfo info = BasePeerTransferActivity.dataClasses.get(dataType);
        info.setPermitted(enabled);
        // The same flag is stored in selectedManagers under this data type, so the permitted flag
        // and the selection stay in step.
        BasePeerTransferActivity.selectedManagers.set(dataType, info.isPermitted());
    }

    private void handlePermissionResults(String[] permissions, int[] grantResults) {
        // The two arrays are read in parallel by index, and each permission must be a key of
        // permissionToDataType, as filled by checkPermissionsForManagers.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                // When one type needs several permissions, the last result decides: with A granted
                // then B denied, both for type 7, type 7 ends up not permitted.
                setDataTypeEnabled(true, permissionToDataType.get(permissions[i]));
            } else {
                setDataTypeEnabled(false, permissionToDataType.get(permissions[i]));
            }
        }
    }


    /**
     * Selection, individual-screen and new-transfer callbacks are left empty, so they have no
     * effect on this screen.
     */
    @Override
    public void onDataClassSelected(int i) {

    }

    @Override
    public void setSelectionEnabled(boolean b) {

    }

    @Override
    public void setNeedsIndividualScreen(boolean b) {

    }

    @Override
    public void setNewTransfer(boolean b) {

    }
}
