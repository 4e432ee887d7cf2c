/*
 * Drives the sender's screen while the light data classes are transferred. onCreate restores or
 * reads the class total, adds a TransferProgressFragment listing the transferable classes, and
 * starts a TransferTask on first creation only. Progress, error, completion and navigation work is
 * posted to uiHandler as Runnables rather than done inline. Presses from the progress fragment and
 * its dialogs all arrive in onButtonPressed, where each stopping choice runs stopTransfers2, then
 * pauseCore, then a navigation step. The isTransferring flag is saved with the total across
 * recreation and decides in onResume which UI is shown, after listeners are registered on the
 * shared ConnectionManager.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.zenlerio.jio.jiocore.ConnectionCallbacks;
import com.zenlerio.jio.jiocore.ConnectionManager;
import com.zenlerio.jio.jiocore.alljoyn.AllJoynCallbacks;
import com.zenlerio.jio.jiocore.utils.JioLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.model.DataClassInfo;
import com.zenlerio.jio.jioswitch.ui.fragments.ButtonListener;
import com.zenlerio.jio.jioswitch.ui.fragments.CancelTransferDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.ExitButtonListener;
import com.zenlerio.jio.jioswitch.ui.fragments.ExitConfirmDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.TransferProgressFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.TransferProgressListener;

import java.util.ArrayList;

public class SenderTransferLightClassesActivity extends TransferBaseActivity
        implements ExitButtonListener, TransferProgressListener, ButtonListener {

    static final JioLogger LOG = JioLogger.getInstance();
    TransferTask transferTask;

    /**
     * Incremented once per progress callback, including callbacks whose UI update is throttled
     * away; it is never reset and is only logged in onResume.
     */
    int transferredCount = 0;
    /**
     * Set from the saved state and then from the intent extra, so the extra wins whenever the
     * intent carries extras.
     */
    int totalDataClasses;
    /**
     * Time of the last posted progress update; starting at 0 means the first callback always
     * posts.
     */
    private long lastProgressTime = 0;

    /**
     * The flag is set before the task exists. Each call creates a fresh TransferTask, and onCreate
     * calls this only on a first creation, not after recreation.
     */
    private void startTransfers() {
        LOG.debug("SenderTransferLightClassesActivity", "startTransfers()!! mTransferTask=" + (transferTask) + ", currently transferring? " +(isTransferring));
        isTransferring = true;
        transferTask = new TransferTask(this);
        transferTask.execute(this);
    }

    /**
     * Clears isTransferring at once, but the task itself is stopped later on the UI thread through
     * StopTransferRunnable, and only if a task was ever created.
     */
    final void stopTransfers2() {
        LOG.info("SenderTransferLightClassesActivity", "stopTransfers()!! mTransferTask=" + (transferTask) + ", currently transferring? " + (isTransferring));
        isTransferring = false;
        if (transferTask != null) {
            uiHandler.post(new StopTransferRunnable(this));
        }
    }

    private void showTransferCancelDialog() {
        LOG.debug("SenderTransferLightClassesActivity", "showTransferCancelDialog()");
        CancelTransferDialogFragment ctdf=new CancelTransferDialogFragment();
        ctdf.show(getSupportFragmentManager(), "TransferCancelDialogFragment");
    }

    /**
     * pauseCore and resumeCore act on the process-wide ConnectionManager singleton, so they affect
     * every user of that connection, not just this screen.
     */
    final void pauseCore() {
        ConnectionManager cm = ConnectionManager.getInstance();
        cm.pause();
    }

    final void resumeCore() {
        ConnectionManager cm = ConnectionManager.getInstance();
        cm.resume();
    }

    /**
     * Puts the shared ConnectionManager into mode 1; onButtonPressed calls it right after queuing
     * the heavy-classes screen.
     */
    private void setCoreModeToTransfer() {
        ConnectionManager cm = ConnectionManager.getInstance();
        cm.setMode(1);
    }

    /**
     * Both Runnables go on the same handler, so the completed-state update is queued before the
     * completion screen is shown.
     */
    final void updateUIForTransferCompleted2() {
        LOG.debug("SenderTransferLightClassesActivity", "updateUIForTransferCompleted()");
        uiHandler.post(new UpdateCompletedRunnable(this));
        uiHandler.post(new ShowCompleteRunnable(this));
    }

    /**
     * The target device is passed on as an extra so the next screen talks to the same device;
     * starting it is posted to uiHandler rather than done directly.
     */
    private void openHeavyClassesScreen() {
        Intent intent = new Intent(this, SenderListHeavyClassesActivity.class);
        intent.putExtra("com.zenlerio.jio.jioswitch.target_device", targetDevice);
        uiHandler.post(new OpenHeavyRunnable(this, intent));    }

    @Override
    public void onTransferProgress(int dataClassType, int percentage) {
        transferredCount++;
        // throttle UI updates to at most one every 50 ms
        if (System.currentTimeMillis() - lastProgressTime >= 50) {
            uiHandler.post(new ProgressRunnable(this, dataClassType, percentage));
            // The time is taken after posting, so with a post at t=1000 a callback at 1030 is
            // dropped and one at 1050 posts; dropped percentages are not replayed.
            lastProgressTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onButtonPressed(Button button) {
        LOG.info("SenderTransferLightClassesActivity", "button pressed: " + (button));

        // Switches on the string resource id that getButtonId returns for the pressed button, so
        // buttons are told apart by their label resource.
        switch (getButtonId(button)) {
            // ask whether the user really wants to cancel the transfer
            case R.string.transferring_button_cancel:
                LOG.info("SenderTransferLightClassesActivity", "ask user if they really want to cancel the transfer?");
                showTransferCancelDialog();
                break;
            // open the heavy classes screen and switch the core mode
            case R.string.transferring_button_continue:
                LOG.info("SenderTransferLightClassesActivity", "user wants to continue to heavy classes");
                openHeavyClassesScreen();
                setCoreModeToTransfer();
                break;

            case R.string.transferring_button_exit:
                LOG.info("SenderTransferLightClassesActivity", "user wants to exit");
                exitTransfer();
                break;

            // stop transfers, pause the core and go back to the main screen
            case R.string.dialog_connection_loss_ok_button:
                stopTransfers2();
                pauseCore();
                goToMainScreen();
                break;

            // dismiss the dialog, stop transfers, pause the core and finish the transfer
            case R.string.dialog_broken_transfer_ok_button:
                LOG.warn("SenderTransferLightClassesActivity", "broken transfer - skip to end");
                // The dialog is looked up by tag, so it may be absent; it is dismissed only when
                // found and visible, then the stop sequence runs either way.
                Fragment transferBreakDialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("TransferBreakDialogFragment");
                if (transferBreakDialogFragment != null && transferBreakDialogFragment.isVisible()) {
                    ((DialogFragment) transferBreakDialogFragment).dismiss();
                }
                stopTransfers2();
                pauseCore();
                finishTransfer();
                break;

            // nothing to do, the transfer continues
            case R.string.exit_confirm_no:
            case R.string.dialog_cancel_transfer_continue_button:
                LOG.warn("SenderTransferLightClassesActivity", "continue transfer - do nothing, the transfer will continue");
                break;

            // user confirmed the cancellation - stop transfers, pause the core and finish the transfer
            case R.string.dialog_cancel_transfer_cancel_button:
                LOG.warn("SenderTransferLightClassesActivity", "cancel transfer");
                stopTransfers2();
                pauseCore();
                finishTransfer();
                break;

            // user confirmed the exit - stop transfers, pause the core and exit
            case R.string.exit_confirm_yes:
                stopTransfers2();
                pauseCore();
                exitApp();
                break;

            // Ids not handled here fall back to the base class handler.
            default:
                LOG.warn("SenderTransferLightClassesActivity", "falling through to default behaviour");
                super.onButtonPressed(button);
        }
    }

    /**
     * Replaces transferTask with a fresh TransferTask and runs it with this activity as its
     * argument, without checking for an existing task.
     */
    @Override
    public void restartTransfer() {
        LOG.info("SenderTransferLightClassesActivity", "handleTransferRestart() mTransferTask=" + (transferTask));
        transferTask = new TransferTask(this);
        transferTask.execute(this);
    }


    @Override
    public void onTransferError(final int errorCode) {
        LOG.warn("SenderTransferLightClassesActivity", "Transfer Error #" + errorCode + ", mUIHandler:" + (uiHandler));
        // Only positive error codes reach the UI; zero or negative codes and calls before
        // uiHandler exists are just logged.
        if (errorCode > 0) {
            if (uiHandler != null) {
                uiHandler.post(new ErrorRunnable(this));
            }
        }
    }

    /**
     * Back never leaves the screen directly; it shows an ExitConfirmDialogFragment tagged with its
     * simple class name.
     */
    @Override
    public void onBackPressed() {
        ExitConfirmDialogFragment eci=new ExitConfirmDialogFragment();
        eci.show(getSupportFragmentManager(), eci.getClass().getSimpleName());
    }

    @Override
    public void onTransferCancelled() {
        LOG.info("SenderTransferLightClassesActivity", "didReceiveTransferCancel()");
        stopTransfers2();
        // The transfer is finished only when the core is already stopped; otherwise this call
        // merely stops the transfers.
        if (isCoreStopped()) {
            finishTransfer();
        }
    }

    @Override
    protected void unregisterListeners() {
        // The casts need this activity to implement both callback interfaces; this undoes exactly
        // what registerListeners sets up in onResume.
        ConnectionManager cm = ConnectionManager.getInstance();
        cm.unregisterAllJoynListener((AllJoynCallbacks) this);
        cm.unregisterConnectionListener((ConnectionCallbacks) this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.debug("SenderTransferLightClassesActivity", "onCreate()");
        setContentView(R.layout.activity_fragment);

        // Paired with releaseResources in onDestroy, so each created instance acquires and
        // releases once.
        JioSwitchApplication.acquireResources();

        if (savedInstanceState != null) {
             totalDataClasses = savedInstanceState.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
             isTransferring = savedInstanceState.getBoolean("com.zenlerio.jio.jioswitch.is_transferring");
        }

        Bundle extras = getIntent().getExtras();
        if(extras!=null){
          totalDataClasses = extras.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
        }
        // After recreation the fragment manager restores the existing fragment, so this check
        // keeps a second progress fragment from being stacked on top.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            Fragment fragmentInit = createClassesFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, fragmentInit)
                    .addToBackStack(null)
                    .commit();
        }
        // A recreated activity does not start a new task; it relies on the restored isTransferring
        // flag and onResume to show the right state.
        if (savedInstanceState == null) {
            startTransfers();
        }
        
    }

    @Override
    protected void onDestroy() {
        JioSwitchApplication.releaseResources();
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        LOG.debug("SenderTransferLightClassesActivity", "onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.info("SenderTransferLightClassesActivity", "onResume() transferred so far: " + transferredCount + "/" + totalDataClasses + " currently transferring? " + isTransferring);

        // register listeners
        registerListeners();

        // update UI
        int state = getCoreState();
        // State 1 wins whatever the flag says; state 2 matters only while transferring; when not
        // transferring, any other state shows the completed UI, and a transferring screen in
        // another state is left as is.
        if (state == 1) {
            onCoreStateOne();
        } else if (isTransferring && state == 2) {
            onCoreStateTwo();
        } else if(!isTransferring){
            updateUIForTransferCompleted2();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in onCreate, or the restored total and flag fall back to 0
        // and false.
        outState.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", totalDataClasses);
        outState.putBoolean("com.zenlerio.jio.jioswitch.is_transferring", isTransferring);
    }

    protected void registerListeners() {
        ConnectionManager cm = ConnectionManager.getInstance();
        cm.registerConnectionListener((ConnectionCallbacks) this);
        cm.registerAllJoynListener((AllJoynCallbacks) this);
    }

    private Fragment createClassesFragment() {
        // The fragment starts with zero counters and the full list of transferable classes for the
        // target device's name.
        ArrayList<DataClassInfo> dataClasses = getTransferableClasses(true, true);
        return TransferProgressFragment.newInstance(targetDevice.getDeviceName(), 0, 0, dataClasses, false);
    }
}
