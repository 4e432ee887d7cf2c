/*
 * Sender-side screen where the user picks the light data classes to send. onCreate shows a
 * DataClassSelectionFragment and starts CheckRemoteDataClassesSupport, and each checkbox click
 * recomputes the item and byte totals. The start button recomputes the totals and, only when at
 * least one item is selected, runs SignalSaveConfiguration and opens
 * SenderTransferLightClassesActivity after 500 ms; the skip button opens
 * SenderListHeavyClassesActivity instead. buildProgressSetupJson sorts the classes into a key list
 * and a skipped list inside a JSON description of the transfer. Listeners are added in onResume
 * and removed before every finish that this class starts.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.zenlerio.jio.jiocore.ConnectionCallbacks;
import com.zenlerio.jio.jiocore.ConnectionManager;
import com.zenlerio.jio.jiocore.SessionManager;
import com.zenlerio.jio.jiocore.alljoyn.AllJoynCallbacks;
import com.zenlerio.jio.jiocore.utils.JioLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.model.DataClassInfo;
import com.zenlerio.jio.jioswitch.ui.elements.JioCheckBox;
import com.zenlerio.jio.jioswitch.ui.fragments.ButtonListener;
import com.zenlerio.jio.jioswitch.ui.fragments.DataClassSelectionFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.ExitButtonListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SenderListLightClassesActivity extends TransferBaseActivity implements
ExitButtonListener, ButtonListener {

  static final JioLogger logger = JioLogger.getInstance();

  @Override
  public void onBackPressed() {
    // Back is routed to showExitDialog instead of closing the screen.
    showExitDialog();
  }

  private void startTransfer() {
    logger.info("SenderListLightClassesActivity", "updateUIForTransferStart()");
    // The totals are recomputed first, so the check below sees the current checkbox state.
    calculateTotalsToTransfer();
    // With no items selected, pressing start does nothing: no signal is sent and the screen stays
    // open.
    if (totalItemsToTransfer > 0) {
      // signal the transfer start to the other side
      new SignalSaveConfiguration(SenderListLightClassesActivity.this).execute("signalTransferStart");

      // start a transfer for light data classes
      Bundle bundle = new Bundle();
      bundle.putParcelable("com.zenlerio.jio.jioswitch.target_device", targetDevice);
      // Transfer type 0 marks the sending side; the receiver screens use 1.
      bundle.putInt("com.zenlerio.jio.jioswitch.transfer_type", 0);
      bundle.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", totalItemsToTransfer);

      // go to the next transfer screen
      Intent intent =
          new Intent(SenderListLightClassesActivity.this, SenderTransferLightClassesActivity.class);
      intent.putExtras(bundle);
      // The switch to the transfer screen is delayed by 500 ms, and listeners are removed before
      // finish so that this screen gets no more callbacks.
      handler.postDelayed(new Runnable() {

        @Override
        public void run() {
          startActivity(intent);
          overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
          unregisterListeners();
          finish();
        }

      }, 500L);
    }
  }

  private void openHeavyClassesList() {
    // Both runnables go to the same handler and run in posting order, so the transfer is stopped
    // and the flags set before the heavy-class screen starts.
    handler.post(new Runnable() {
      @Override
      public void run() {
        stopTransfer();
        setTransferFlags(true, true);
      }
    });

    // start the next activity, back out this one
    Intent intent =
        new Intent(SenderListLightClassesActivity.this,
            SenderListHeavyClassesActivity.class);
    intent.putExtra("com.zenlerio.jio.jioswitch.target_device", targetDevice);

    handler.post(new Runnable() {

      @Override
      public void run() {
        startActivity(intent);

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        // get rid of this activity
        unregisterListeners();
        finish();
      }

    });
  }

  final String buildProgressSetupJson() {
    JSONObject jsonObject = new JSONObject();
    try {
      // The data.count field carries totalItemsToTransfer as it stood when this method was called.
      jsonObject.put("data.type", 101);

      // this is the number of items to be transferred
      jsonObject.put("data.count", totalItemsToTransfer);

      jsonObject.put("progress.setup.key.transfer.type", 0);

      JSONArray keyList;
      JSONArray skippedList;

      // When dataClasses is null the result holds only the type, count and transfer type fields,
      // with no lists.
      if (dataClasses != null) {
        keyList = new JSONArray();
        skippedList = new JSONArray();

        for (DataClassInfo dataClassInfo : dataClasses.values()) {
          final int count = dataClassInfo.getItemCount();
          final boolean checked = dataClassInfo.isChecked();
          final boolean supported = dataClassInfo.isSupported();
          final JSONObject jsonClassObject = dataClassInfo.toJsonObject();
          if (jsonClassObject != null) {
            // For example, a checked class with 5 items goes to the key list; a checked class with
            // 0 items, or an unchecked one, goes to the skipped list only if it is supported; a
            // class whose toJsonObject is null is left out.
            if (count > 0 && checked) {
              keyList.put(jsonClassObject);
            } else {
              if (supported) {
                skippedList.put(jsonClassObject);
              }
            }
          }
        }

        jsonObject.put("progress.setup.key.list", keyList);
        jsonObject.put("progress.setup.key.skipped.list", skippedList);
      }
      logger.info("SenderListLightClassesActivity", "getProgressSetup() jsonObject: "
          + jsonObject.toString());
    } catch (JSONException e) {
      logger.warn("SenderListLightClassesActivity", "getProgressSetup() problem creating progress setup: "
          + e.toString());
    }

    return jsonObject.toString();
  }

  final Fragment createDataClassFragment() {
    ArrayList < DataClassInfo > infoList = getDataClassInfoList(true, true);
    ArrayList < DataClassInfo > nonTransferInfoList = getDataClassInfoList(false, true);

    // As on the receiver list, class 11 is removed from both lists in Android-to-Android sessions.
    if (SessionManager.getInstance().isAndroidToAndroid()) {
      // data class 11 holds the installed applications
      infoList = removeDataClass(infoList, 11);
      nonTransferInfoList =
          removeDataClass(nonTransferInfoList, 11);
    }

    Bundle bundle = new Bundle();
    bundle.putString("com.zenlerio.jio.jioswitch.target_group_name", targetDevice.getGroupName());
    bundle.putInt("com.zenlerio.jio.jioswitch.transfer_type", 0);
    bundle.putInt("com.zenlerio.jio.jioswitch.transfer_class", 0);
    // Unlike the receiver, which passes 0, the sender passes the current totalItemsToTransfer.
    bundle.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", totalItemsToTransfer);
    bundle.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", 0L);
    bundle.putParcelableArrayList("com.zenlerio.jio.jioswitch.transferable_data_classes", infoList);
    bundle.putParcelableArrayList("com.zenlerio.jio.jioswitch.non_transferable_data_classes",
        nonTransferInfoList);
    Fragment dataClassFragment = DataClassSelectionFragment.newInstance(bundle);
    return dataClassFragment;
  }

  private void disconnectService() {
    // send the disconnect service signal to the other side
    ConnectionManager.getInstance().disconnectService();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The same flags are set again by openHeavyClassesList before it leaves for the heavy list.
    setTransferFlags(true, true);
    JioSwitchApplication.registerActivity();

    Fragment fragment = f().a(R.id.fragment_container);
    // The fragment is built only when the lookup returns null, so recreation reuses the existing
    // one.
    if (fragment == null) {
      fragment = createDataClassFragment();
      f().a().a(R.id.fragment_container, fragment).a((String) null).a();
    }

    // get the data class information from the other side of the connection
    new CheckRemoteDataClassesSupport(this).execute("checkRemoteDataClasses");
  }

  @Override
  protected void onDestroy() {
    JioSwitchApplication.unregisterActivity();
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    logger.debug("SenderListLightClassesActivity", "onResume()");

    registerListeners();
  }

  @Override
  public void onExchangeClassDefinitions() {
    // Unlike the receiver list, the data classes are not refreshed here; the screen only finishes
    // when the session has no light classes.
    if (!SessionManager.getInstance().hasLightClasses()) {

      handler.post(new Runnable() {

        @Override
        public void run() {
          logger.warn("SenderListLightClassesActivity", "exit app - just display a message");

          // go back to the home screen
          unregisterListeners();
          finish();
        }
      });
    }
  }

  @Override
  public void onButtonPressed(Button button) {
    logger.debug("SenderListLightClassesActivity", "onButtonPressed(" + button + ")");
    switch (getButtonTextResourceId(button)) {

    case R.string.dialog_connection_loss_ok_button:
      // Unlike both receiver screens, the connection loss is not reported to ErrorReporter here.
      handleConnectionLoss();
      break;

    case R.string.exit_confirm_yes:
      // send exit signal to the other side
      disconnectService();

      exitTransfer();
      break;

    case R.string.exit_confirm_no:
      // just continue the transfer
      logger.warn("SenderListLightClassesActivity",
          "continue transfer - do nothing, the transfer will continue");
      break;

    case R.string.light_sender_list_start:
      startTransfer();
      break;

    case R.string.light_sender_list_skip:
      openHeavyClassesList();
      break;
    case R.string.dialog_broken_transfer_ok_button:
      // dismiss the dialog shown for the broken transfer
      Fragment oldDialog =
          (android.support.v4.app.l) f().a("TransferBreakDialogFragment");
      if (oldDialog != null && oldDialog.p()) {
        ((android.support.v4.app.l) oldDialog).a();
      }

      // The broken-transfer handling runs whether or not a dialog was found.
      handleBrokenTransfer();
      break;

    default:
      super.onButtonPressed(button);

    }
  }

  @Override
  protected void unregisterListeners() {
    ConnectionManager.getInstance().removeListener((AllJoynCallbacks) this);
    ConnectionManager.getInstance().removeListener((ConnectionCallbacks) this);
  }

  @Override
  public void onTransferError(int errorType) {
    // Errors are only logged; no state changes.
    logger.warn("SenderListLightClassesActivity", "Transfer Error #" + errorType + " - ignored");
  }

  @Override
  public void onCheckboxClicked(JioCheckBox view) {
    logger.info("SenderListLightClassesActivity",
        "onCheckboxClicked(" + view + ") checkbox is selected? " + view.isChecked());

    // RECALCULATE THE TOTAL ITEMS TO TRANSFER
    calculateTotalsToTransfer();

    logger.info("SenderListLightClassesActivity", "onCheckboxClicked() mTotalItemsToTransfer="
        + totalItemsToTransfer);
    logger.info("SenderListLightClassesActivity", "onCheckboxClicked() mTotalBytesToTransfer="
        + totalBytesToTransfer);
  }

  @Override
  public void onTransferCancel() {
    // Unlike the receiver screens, a cancel on this active screen is handled as a broken transfer
    // rather than a return home.
    transferInProgress = false;
    if (isScreenActive()) {
      handleBrokenTransfer();
    }
  }

  /**
   * Called from onResume, so listeners are added again on each resume.
   */
  protected void registerListeners() {
    ConnectionManager.getInstance().addListener((ConnectionCallbacks) this);
    ConnectionManager.getInstance().addListener((AllJoynCallbacks) this);
  }

}
