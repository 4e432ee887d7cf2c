/*
 * Receiver-side screen that lists the light data classes before a transfer and moves to the next
 * screen when the peer signals. onCreate builds a DataClassSelectionFragment from the transferable
 * and non-transferable class lists, dropping class 11 in Android-to-Android sessions. onStart
 * resets each TransferManager in the shared transferManagers map and points it at this activity.
 * Listeners are added to ConnectionManager in onResume and removed in unregisterListeners. Peer
 * callbacks then drive navigation: a prepare-to-receive of transfer type 0 opens
 * ReceiverTransferLightClassesActivity, a show-screen of type 1 opens
 * ReceiverListHeavyClassesActivity, and a cancel returns home.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.zenlerio.jio.jiocore.ConnectionCallbacks;
import com.zenlerio.jio.jiocore.ConnectionManager;
import com.zenlerio.jio.jiocore.SessionManager;
import com.zenlerio.jio.jiocore.alljoyn.AllJoynCallbacks;
import com.zenlerio.jio.jiocore.objects.JioProgressSetupObject;
import com.zenlerio.jio.jiocore.transfer.TransferManager;
import com.zenlerio.jio.jiocore.utils.ErrorReporter;
import com.zenlerio.jio.jiocore.utils.JioLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.model.DataClassInfo;
import com.zenlerio.jio.jioswitch.ui.fragments.ButtonListener;
import com.zenlerio.jio.jioswitch.ui.fragments.DataClassSelectionFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.ExitButtonListener;

import java.util.ArrayList;

public class ReceiverListLightClassesActivity extends TransferBaseActivity implements ExitButtonListener,
ButtonListener {

  static final JioLogger logger = JioLogger.getInstance();

  @Override
  public void onBackPressed() {
    // Back is diverted to showExitDialog instead of the default behaviour, so the activity is not
    // finished by the framework here.
    showExitDialog();
  }

  private void disconnectService() {
    // send the disconnect service signal to the other side
    ConnectionManager.getInstance().disconnectService();
  }

  @Override
  @SuppressLint({"NewApi", "InlinedApi"})
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    logger.debug("ReceiverListLightClassesActivity", "onCreate()");
    // The receiver passes false as the second flag, where the sender list passes true;
    // onShowScreen clears both flags before leaving for the heavy list.
    setTransferFlags(true, false);
    // Paired with unregisterActivity in onDestroy, so each created instance is registered exactly
    // once.
    JioSwitchApplication.registerActivity();

    Fragment fragment = f().a(R.id.fragment_container);
    // A new fragment is built only when the lookup returns null, so a recreated activity reuses
    // the fragment already in the container instead of adding a second one.
    if (fragment == null) {
      fragment = createDataClassFragment();
      f().a().a(R.id.fragment_container, fragment).a((String) null).a();
    }

    // data class 8 holds the messages
    TransferManager recordManager = transferManagers.get(8);
    // The messages manager may be absent from the map, in which case no message count is logged or
    // updated.
    if (recordManager != null) {
      logger.info("ReceiverListLightClassesActivity", "how many messages are available to be transferred? " + recordManager.totalItems);
      updateMessageCount();
    }
  }

  @Override
  protected void onDestroy() {
    JioSwitchApplication.unregisterActivity();
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    logger.debug("ReceiverListLightClassesActivity", "onPause()");
  }

  @SuppressLint("NewApi")
  @Override
  public void onResume() {
    super.onResume();
    logger.debug("ReceiverListLightClassesActivity", "onResume()");

    registerListeners();
  }

  @Override
  public void onStart() {
    super.onStart();
    logger.debug("ReceiverListLightClassesActivity", "onStart()");
    // When the map is null nothing is redirected, but transferInProgress is left untouched too.
    if (transferManagers != null) {
      transferInProgress = true; // TRANSFER IN PROGRESS
      // redirect all the transfer managers to the new context
      for (final TransferManager manager : transferManagers.values()) {
        // Each manager's state is reset before its context changes, so counters from an earlier
        // screen do not carry into this list; the transfer screen skips this reset.
        manager.resetState();
        manager.setContext(this);
        // The manager is written back under its own data class id, so the set of keys does not
        // change during the loop.
        transferManagers.put(manager.getDataClassId(), manager);
      }
      logger.info("ReceiverListLightClassesActivity", "onStart sTransferManagers: " + transferManagers);
    }
  }

  final Fragment createDataClassFragment() {
    // The first argument selects the list: true gives the classes stored under the transferable
    // key below, false those under the non-transferable key.
    ArrayList < DataClassInfo > infoList = getDataClassInfoList(true, true);
    ArrayList < DataClassInfo > nonTransferInfoList = getDataClassInfoList(false, true);

    // In Android-to-Android sessions class 11 is removed from both lists, so it appears in neither
    // section of the selection screen.
    if (SessionManager.getInstance().isAndroidToAndroid()) {
      logger
      .info("ReceiverListLightClassesActivity", "this is an android->android transfer: remove apps");
      // data class 11 holds the installed applications
      infoList = removeDataClass(infoList, 11);
      nonTransferInfoList =
          removeDataClass(nonTransferInfoList, 11);
    }

    Bundle bundle = new Bundle();
    bundle.putString("com.zenlerio.jio.jioswitch.target_group_name", targetDevice.getGroupName());
    // Transfer type 1 marks the receiving side; the sender list passes 0 under the same key.
    bundle.putInt("com.zenlerio.jio.jioswitch.transfer_type", 1);
    bundle.putInt("com.zenlerio.jio.jioswitch.transfer_class", 0);
    // The receiver computes no totals here, so item and byte totals are fixed at zero.
    bundle.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", 0);
    bundle.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", 0L);
    bundle.putParcelableArrayList("com.zenlerio.jio.jioswitch.transferable_data_classes", infoList);
    bundle.putParcelableArrayList("com.zenlerio.jio.jioswitch.non_transferable_data_classes",
        nonTransferInfoList);
    Fragment dataClassFragment = DataClassSelectionFragment.newInstance(bundle);
    return dataClassFragment;
  }

  @Override
  public void onButtonPressed(Button button) {
    logger.debug("ReceiverListLightClassesActivity", "onButtonPressed(" + button + ")");
    // Buttons are matched by their text resource id, so any button showing one of these strings
    // takes the same branch.
    switch (getButtonTextResourceId(button)) {
    case R.string.dialog_connection_loss_ok_button:
      // report the error
      ErrorReporter.getInstance().report("Connection lost during data transfer.");
      // The transfer is stopped before the connection-loss handling runs.
      stopTransfer();
      handleConnectionLoss();
      break;

    case R.string.exit_confirm_yes:
      ErrorReporter.getInstance().report("User exit during data transfer");

      // Order matters: the error is reported, the local transfer stopped, the peer told to
      // disconnect, and only then is the local exit performed.
      stopTransfer();

      // send exit signal to the other side
      disconnectService();

      exitTransfer();
      break;

    case R.string.exit_confirm_no:
      // just continue the transfer
      break;
    case R.string.dialog_broken_transfer_ok_button:
      // report the error
      ErrorReporter.getInstance().report("Break during data transfer.");

      stopTransfer();

      handleBrokenTransfer();
      break;
    default:
      // Ids not handled here fall through to the base class handler.
      super.onButtonPressed(button);
    }
  }

  @Override
  public void onPrepareToReceive(JioProgressSetupObject progressSetup) {
    logger.info("ReceiverListLightClassesActivity", "didReceivePrepareToReceive("
        + progressSetup.getJsonString() + ")");

    // Only transfer type 0 is handled; any other type is logged and otherwise ignored.
    final int whichTask = progressSetup.getTransferType();

    if (whichTask == 0) {

      // The sender fills these lists in buildProgressSetupJson, checked classes with items going
      // to the key list and other supported classes to the skipped list.
      setSkippedList(progressSetup.getSkippedList());
      setKeyList(progressSetup.getKeyList());

      // This count becomes the transferable total that ReceiverTransferLightClassesActivity reads
      // from its extras in onCreate.
      final int totalItemsToReceive = progressSetup.getCount();

      // start a transfer for light data classes
      Bundle bundle = new Bundle();
      bundle.putParcelable("com.zenlerio.jio.jioswitch.target_device", targetDevice);
      bundle.putInt("com.zenlerio.jio.jioswitch.transfer_type", 1);
      bundle.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total",
          totalItemsToReceive);
      bundle.putString("com.zenlerio.jio.jioswitch.default_sms_app", defaultSmsApp);

      // go to the next transfer screen
      Intent intent = new Intent(ReceiverListLightClassesActivity.this,
          ReceiverTransferLightClassesActivity.class);
      intent.putExtras(bundle);
      // startActivity, the transition and finish run together in one task posted to the handler,
      // after this callback returns.
      handler.post(new Runnable() {
        @Override
        public void run() {
          startActivity(intent);
          overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
          finish();
        }
      });

    }
  }

  @Override
  public void onShowScreen(int screenType) {
    logger.debug("ReceiverListLightClassesActivity", "didReceiveShowScreen(" + screenType + ")");

    // Only screen type 1 is handled; other types are just logged.
    if (screenType == 1) {
      // The transfer is stopped and both flags cleared before the heavy-class list opens.
      stopTransfer();
      setTransferFlags(false, false);

      // GO TO HEAVY CLASS SELECTION SCREEN
      Intent intent =
          new Intent(ReceiverListLightClassesActivity.this, ReceiverListHeavyClassesActivity.class);
      intent.putExtra("com.zenlerio.jio.jioswitch.target_device", targetDevice);

      handler.post(new Runnable() {
        @Override
        public void run() {
          startActivity(intent);
          overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
          finish();
        }
      });

    }
  }

  @Override
  public void onTransferError(int errorType) {
    logger.warn("ReceiverListLightClassesActivity", "Transfer Error #" + errorType);
  }

  @Override
  public void onTransferCancel() {
    logger.debug("ReceiverListLightClassesActivity", "didReceiveTransferCancel()");
    // The flag is cleared even when the screen is inactive; only the switch to the home screen
    // depends on isScreenActive.
    transferInProgress = false;
    if (isScreenActive()) {
      showHomeScreen();
    }
  }

  @Override
  protected void unregisterListeners() {
    // Removes both listener roles added in registerListeners; the casts pick which interface each
    // call removes.
    ConnectionManager.getInstance().removeListener((AllJoynCallbacks) this);
    ConnectionManager.getInstance().removeListener((ConnectionCallbacks) this);
  }

  @Override
  public void onExchangeClassDefinitions() {
    logger.info("ReceiverListLightClassesActivity", "didReceiveExchangeClassDefinitions() "
        + "light classes? " + SessionManager.getInstance().hasLightClasses());

    // The data classes are refreshed on every exchange, before the light-class check.
    updateDataClasses();

    // A session with no light classes leaves this screen, since there is nothing to list.
    if (!SessionManager.getInstance().hasLightClasses()) {
      handler.post(new Runnable() {

        @Override
        public void run() {
          logger.warn("ReceiverListLightClassesActivity", "exit app - just display a message");

          // go back to the home screen
          unregisterListeners();
          finish();
        }

      });
    }
  }

  /**
   * Called from onResume, so listeners are added again on every resume.
   */
  protected void registerListeners() {
    ConnectionManager.getInstance().addListener((ConnectionCallbacks) this);
    ConnectionManager.getInstance().addListener((AllJoynCallbacks) this);
  }

}
