/*
 * Receiver-side screen that shows progress while light data classes arrive from the peer. onCreate
 * reads the expected item total, first from saved state and then from the intent extras, and shows
 * a TransferProgressFragment; onResume re-registers listeners and restores either the final or the
 * in-progress view from getTransferStatus. Each per-class progress callback increments
 * transferredCount and posts a class updater to the handler, while the overall updater is
 * throttled to one post per 250 ms. onTransferComplete clears the in-progress flag, posts the
 * completion updaters and stops the transfer. Peer signals and dialog buttons lead to the
 * heavy-class list, the home screen, or a disconnect.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.zenlerio.jio.jiocore.ConnectionCallbacks;
import com.zenlerio.jio.jiocore.ConnectionManager;
import com.zenlerio.jio.jiocore.alljoyn.AllJoynCallbacks;
import com.zenlerio.jio.jiocore.objects.JioProgressSetupObject;
import com.zenlerio.jio.jiocore.transfer.TransferManager;
import com.zenlerio.jio.jiocore.utils.ErrorReporter;
import com.zenlerio.jio.jiocore.utils.JioLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.model.DataClassInfo;
import com.zenlerio.jio.jioswitch.ui.fragments.ButtonListener;
import com.zenlerio.jio.jioswitch.ui.fragments.CancelTransferDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.ExitButtonListener;
import com.zenlerio.jio.jioswitch.ui.fragments.TransferProgressFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.TransferProgressListener;

import java.util.ArrayList;

public class ReceiverTransferLightClassesActivity extends TransferBaseActivity implements
ExitButtonListener, TransferProgressListener, ButtonListener {

  private static final JioLogger logger = JioLogger.getInstance();

  // PROGRESS, DISPLAY FIELDS
  int transferredCount = 0;
  /**
   * Starting at 0 means the first progress callback always posts an overall update, since any
   * current time minus 0 passes the 250 ms check.
   */
  private long lastProgressUpdateTime = 0L;

  @Override
  public void onBackPressed() {
    showExitDialog();
  }

  private void disconnectService() {
    // send the disconnect service signal to the other side
    ConnectionManager.getInstance().disconnectService();
  }

  /**
   * Opened from the transferring_button_cancel branch of onButtonPressed.
   */
  private void showCancelTransferDialog() {
    CancelTransferDialogFragment dialogFragment = new CancelTransferDialogFragment();
    dialogFragment.a(f(), dialogFragment.getClass().getSimpleName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    JioSwitchApplication.registerActivity();
    logger.info("ReceiverTransferLightClassesActivity", "onCreate() "
        + "ReceiverTransferLightClassesActivity");
    // The saved total is read first, so a non-null extras bundle overrides it; Bundle.getInt
    // yields 0 when the key is missing.
    if (savedInstanceState != null) {
      totalItemsToTransfer = savedInstanceState.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
    }
    final Bundle extras = getIntent().getExtras();
    if (extras != null) {
      totalItemsToTransfer = extras.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
      // This is the default SMS app name put into the extras by ReceiverListLightClassesActivity.
      defaultSmsApp = extras.getString("com.zenlerio.jio.jioswitch.default_sms_app");
    }

    Fragment fragment = f().a(R.id.fragment_container);
    // As on the list screen, a fragment is built only when the lookup returns null, so recreation
    // does not stack a second fragment.
    if (fragment == null) {
      fragment = createTransferFragment();
      f().a().a(R.id.fragment_container, fragment).a((String) null).a();
    }
  }

  @Override
  protected void onDestroy() {
    JioSwitchApplication.unregisterActivity();
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    logger.debug("ReceiverTransferLightClassesActivity",
        "onResume() ReceiverTransferLightClassesActivity"
        + " transferred so far: " + transferredCount + "/" + totalItemsToTransfer + ", transfer complete? "
        + isTransferComplete());
    registerListeners();

    final int transfer_status = getTransferStatus();
    // Status 1 restores the finished view; status 2 restores progress only while
    // transferInProgress is set; any other status restores nothing.
    if (transfer_status == 1) {
      restoreFinalState();
    } else {
      if (transferInProgress && transfer_status == 2) {
        restoreProgressState();
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved so that onCreate can recover the total after the activity is recreated.
    outState.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", totalItemsToTransfer);
  }

  @Override
  public void onStart() {
    super.onStart();
    logger.info("ReceiverTransferLightClassesActivity", "onStart this: " + this);
    // Unlike the list screen, managers are not reset here, so progress already made survives the
    // change of context.
    if (transferManagers != null) {
      transferInProgress = true; // TRANSFER IN PROGRESS
      // redirect all the transfer managers to the new context
      for (final TransferManager manager : transferManagers.values()) {
        manager.setContext(this);
        transferManagers.put(manager.getDataClassId(), manager);
      }
      logger.info("ReceiverTransferLightClassesActivity", "onStart data managers: " + transferManagers);
    }
  }

  private Fragment createTransferFragment() {
    // Only the transferable list is passed to the progress fragment; the non-transferable classes
    // are not shown here.
    final ArrayList < DataClassInfo > infoList = getDataClassInfoList(true, true);
    logger.info("ReceiverTransferLightClassesActivity", "createFragment() " + infoList);
    Fragment transferFragment =
        TransferProgressFragment.newInstance(targetDevice.getGroupName(), 1,
            0, infoList, false);
    return transferFragment;
  }

  @Override
  public void onPrepareToReceive(JioProgressSetupObject progressSetup) {
    // The transfer was started by the list screen, so a further prepare-to-receive is only logged.
    logger.debug("ReceiverTransferLightClassesActivity", "didReceivePrepareToReceive("
        + progressSetup + ") - IGNORE ");
  }

  @Override
  public void onShowScreen(int screenType) {
    logger.debug("ReceiverTransferLightClassesActivity", "didReceiveShowScreen(" + screenType + ")");

    // Unlike the list screen, this branch neither stops the transfer nor posts to the handler; the
    // activity is started directly.
    if (screenType == 1) {
      logger.debug("ReceiverTransferLightClassesActivity", "didReceiveShowScreen() HEAVY");
      setTransferFlags(false, false);

      // GO TO HEAVY CLASS SELECTION SCREEN
      Intent intent =
          new Intent(ReceiverTransferLightClassesActivity.this,
              ReceiverListHeavyClassesActivity.class);
      intent.putExtra("com.zenlerio.jio.jioswitch.target_device", targetDevice);
      startActivity(intent);
      overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
      // Listeners are removed before finish so that no more callbacks reach this activity.
      unregisterListeners();
      finish();
    } else if (screenType == 2) {
      showHomeScreen();
    }
  }

  @Override
  public void onTransferClassProgress(int dataClassId, int transferPercentage) {
    // Every progress callback counts, whatever its percentage, so the count reflects callbacks
    // received, not classes finished.
    transferredCount++;
    logger.debug("ReceiverTransferLightClassesActivity", "transferClassProgress(" + dataClassId
        + "," + transferPercentage + ")" + " mItemsTransferred=" + transferredCount);

    // The class updater is posted on every callback; only the overall updater below is throttled.
    handler.post(new ClassProgressUpdater(this, dataClassId, transferPercentage));

    final long currentTime = System.currentTimeMillis();

    // update the overall progress at most every 250 ms
    if (currentTime - lastProgressUpdateTime >= 250L) {
      handler.post(new OverallProgressUpdater(this));
      lastProgressUpdateTime = System.currentTimeMillis();
    }
  }

  @Override
  public void onButtonPressed(Button button) {
    logger.debug("ReceiverTransferLightClassesActivity", "onButtonPressed(" + button + ")");
    switch (getButtonTextResourceId(button)) {
    case R.string.dialog_connection_loss_ok_button:
      // report the error
      ErrorReporter.getInstance().report("Connection lost during data transfer.");

      // Unlike the list screen, the transfer is not stopped before the connection-loss handling.
      handleConnectionLoss();
      break;

    case R.string.exit_confirm_yes:
      logger.debug("ReceiverTransferLightClassesActivity", "user wants to exit the transfer?");

      // send exit signal to the other side
      disconnectService();

      exitTransfer();
      break;

    case R.string.exit_confirm_no:
    // Both the exit dialog's no and the cancel dialog's continue button leave the transfer
    // running.
    case R.string.dialog_cancel_transfer_continue_button:
      // always just continue the transfer
      logger.warn("ReceiverTransferLightClassesActivity",
          "continue transfer - do nothing, the transfer will continue");
      break;

    case R.string.transferring_button_cancel:
      logger.debug("ReceiverTransferLightClassesActivity", "does user really want to cancel the transfer?");

      // ask the user whether to cancel the transfer
      showCancelTransferDialog();
      break;

    case R.string.dialog_broken_transfer_ok_button:
      // report the error
      ErrorReporter.getInstance().report("Transfer break during data transfer.");

      handleBrokenTransfer();
      break;

    case R.string.dialog_cancel_transfer_cancel_button:
      logger.warn("ReceiverTransferLightClassesActivity",
          "cancel transfer - update the UI - switch to the recommendedAppsList");

      // report the cancellation
      ErrorReporter.getInstance().report("Cancelled data transfer.");

      // signal to other side
      disconnectService();

      // go to the home screen
      showHomeScreen();
      break;

    default:
      super.onButtonPressed(button);
    }
  }

  @SuppressLint({"NewApi", "InlinedApi"})
  private void updateUiForTransferComplete() {
    logger.debug("ReceiverTransferLightClassesActivity", "updateUIForTransferComplete()");
    handler.post(new CompletedProgressUpdater(this));
    handler.post(new CompletedScreenUpdater(this));
    stopTransfer();
  }

  @Override
  public void onDataClassTransferComplete(int dataClassId, int status) {
    logger.debug("ReceiverTransferLightClassesActivity", "transferCompleteforDataClass(" + dataClassId
        + "," + status + ") ");
    // The status argument is only logged; the class is marked as transferred whatever its value.
    markDataClassTransferred(dataClassId);
  }

  @Override
  public void onTransferError(int errorType) {
    logger.warn("ReceiverTransferLightClassesActivity", "Transfer Error #" + errorType);
  }

  private boolean isTransferComplete() {
    // This holds only on exact equality; in the shown code its result is only written to the
    // onResume log.
    return transferredCount == totalItemsToTransfer;
  }

  @Override
  public void onTransferCancel() {
    logger.debug("ReceiverTransferLightClassesActivity", "didReceiveTransferCancel()");
    // only report the cancellation if we are in progress
    if (transferInProgress) {
      ErrorReporter.getInstance().report("Cancelled data transfer.");
    }
    transferInProgress = false;
    if (isScreenActive()) {
      showHomeScreen();
    }
  }

  @Override
  protected void unregisterListeners() {
    ConnectionManager.getInstance().removeListener((AllJoynCallbacks) this);
    ConnectionManager.getInstance().removeListener((ConnectionCallbacks) this);
  }

  @Override
  public void onTransferComplete() {

    logger.debug("ReceiverTransferLightClassesActivity", "didReceiveTransferComplete()");
    // The flag is cleared first, so a later onResume does not restore the in-progress view.
    transferInProgress = false;

    // TRANSFER COMPLETE FOR ALL LIGHT DATA CLASSES
    updateUiForTransferComplete();
  }

  /**
   * Called from onResume; it mirrors unregisterListeners with the same two interface casts.
   */
  protected void registerListeners() {
    ConnectionManager.getInstance().addListener((ConnectionCallbacks) this);
    ConnectionManager.getInstance().addListener((AllJoynCallbacks) this);
  }

}
