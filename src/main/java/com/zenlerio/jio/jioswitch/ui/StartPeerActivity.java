/*
 * Lets the user pick the peer platform, Android or iOS, for a transfer whose direction comes from
 * transferType (0 is the sending side), then routes to the next screen. Each platform button
 * stores peerType (1 Android, 2 iOS). On API 23 and up it goes through checkPermissions, whose
 * background task either requests CHANGE_NETWORK_STATE or calls showNextScreen itself;
 * onRequestPermissionsResult also calls showNextScreen. showNextScreen sends analytics events for
 * the role and platform, then opens SenderListMergeClassesActivity for a sender or
 * WifiDirectActivity otherwise. onResume registers the activity as the JioReplicationClient
 * listener and clearListeners removes it; client events are only logged.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenlerio.jio.jiocore.ClientListener;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.model.TransferProgress;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.ThreadManager;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.fragments.AlertDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.ExitConfirmDialog;
import com.zenlerio.jio.jioswitch.ui.fragments.Marker;
import com.zenlerio.jio.jioswitch.utils.AnalyticsEventSender;
import com.zenlerio.jio.jioswitch.utils.AppMonitorService;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

import java.util.ArrayList;
import java.util.Arrays;

public class StartPeerActivity
  extends JioBaseActivity
  implements ExitConfirmDialog.OnButtonPressedListener, Marker, ClientListener, AlertDialogFragment.OnAlertButtonListener
{
  private static final FileLogger logger = FileLogger.getInstance();
  private static final AnalyticsEventSender eventSender = AnalyticsEventSender.getInstance();
  /**
   * Null until checkPermissions first runs on API 23+, after which it holds an empty list. Nothing in this
   * class adds entries to it.
   */
  private ArrayList<String> missingPermissions;
  
  public StartPeerActivity()
  {
    super("StartPeerActivity");
  }
  
  private void addAndroidButton()
  {
    Button button = typefaceManager.toButton(findViewById(R.id.connectToAndroidPeerButton), TextFormatter.boldTypeface);
    // Sender screens (transferType 0) get a red button, receiver screens orange, matching the
    // colours in setupTransferTypeView.
    int  color = transferType == 0 ? R.color.solid_red : R.color.solid_orange;
    button.setBackgroundResource(color);
    button.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Must be set before any path below, because showNextScreen reads it even when it is reached
        // later from the background permission check.
        peerType = 1;
        if (isAtLeastMarshmallow())
        {
          logger.debug("StartPeerActivity", "addAndroidButton: mCriticalPermissionMissing? " + String.valueOf(missingPermissions));
          // The first click on API 23+ always runs the permission check. That check either
          // requests the permission or calls showNextScreen itself.
          if (missingPermissions == null)
          {
            checkPermissions();
            return;
          }
          // Once a check has run the list is non-null, so later clicks depend on what
          // getPermissionsRequired reports for it. Any entry reruns the check; none goes straight
          // on.
          if (getPermissionsRequired(missingPermissions).length > 0)
          {
            checkPermissions();
            return;
          }
          showNextScreen();
          return;
        }
        showNextScreen();
      }
    });
  }
  
  private void addIosButton()
  {
    Button button = typefaceManager.toButton(findViewById(R.id.connectToIOSPeerButton), TextFormatter.boldTypeface);
    int  color = transferType == 0 ? R.color.solid_red : R.color.solid_orange;
    button.setBackgroundResource(color);
    button.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        logger.debug("StartPeerActivity", "mConnectToIOSPeerButton.onClick:");
        peerType = 2;
        // The iOS sender stops the monitor service here, before any permission check. An Android
        // sender stops it later in showNextScreen instead.
        if (transferType == 0) {
          stopMonitorService();
        }
        if (isAtLeastMarshmallow())
        {
          logger.debug("StartPeerActivity", "mConnectToIOSPeerButton.onClick: mCriticalPermissionMissing? " + String.valueOf(missingPermissions));
          if (missingPermissions == null)
          {
            checkPermissions();
            return;
          }
          if (getPermissionsRequired(missingPermissions).length > 0)
          {
            checkPermissions();
            return;
          }
          showNextScreen();
          return;
        }
        showNextScreen();
      }
    });
  }
  
  private void setupTransferTypeView()
  {
    TextView tv = typefaceManager.toTextView(findViewById(R.id.transferType), TextFormatter.boldTypeface);
    // Example: transferType 0 gives the sender title, red text and the rocket image; any other
    // value gives the receiver title, orange text and the parachute.
    int id = transferType == 0 ? R.string.select_peer_title_message_sender : R.string.select_peer_title_message_receiver;
    String message = getString(id);
    tv.setText(message);
    int  color = transferType == 0 ? R.color.red : R.color.orange;
    tv.setTextColor(getResources().getColor(color));
    ImageView siv = (ImageView)findViewById(R.id.backgroundImage);
    id = transferType == 0 ? R.drawable.ic_rocket : R.drawable.ic_parachute;
    siv.setImageResource(id);
  }
  
  private void showWifiDirectScreen()
  {
    logger.info("StartPeerActivity", "showWifiDirectScreen");
    Intent intent = new Intent(this, WifiDirectActivity.class);
    intent.putExtra("com.zenlerio.jio.jioswitch.transfer_type", transferType);
    intent.putExtra("com.zenlerio.jio.jioswitch.peer_type", peerType);
    // The current intent travels along as return_to_activity, together with the transfer and peer
    // type extras.
    intent.putExtra("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
    startNextActivity(intent, true);
  }
  
  private static void stopMonitorService()
  {
    logger.error("StartPeerActivity", "stopAppMonitorService");
    Context ctxt = JioSwitchApplication.getAppContext();
    // stopService reports whether a running service was stopped, and that is what gets logged.
    boolean done = ctxt.stopService(new Intent(ctxt, AppMonitorService.class));
    logger.error("StartPeerActivity", "stopAppMonitorService: DONE? " + done);
  }
  
  protected void showNextScreen()
  {
    boolean sender = false;
    if (transferType == 0) {
      sender = true;
    }
    // -1 means no analytics event. If peerType is neither 1 nor 2, no array is chosen and no event
    // is sent, but the screen still changes.
    int id = -1;
    if (peerType == 2) {
      id = sender ? R.array.ss_ios_button : R.array.rs_ios_button;
    } else if (peerType == 1) {
      id = sender ? R.array.ss_android_button : R.array.rs_android_button;
      // Only an Android sender shuts down the monitor service, the transfer log service and the
      // connectivity receiver before leaving.
      if (sender)
      {
        stopMonitorService();
        JioSwitchApplication.stopTransferLogService();
        JioSwitchApplication.disableConnectivityReceiver();
      }
    }
    if (id != -1)
    {
      String[] array = getResources().getStringArray(id);
      eventSender.sendEvents(array, getApplicationContext());
    }
    // The target depends only on the role: a sender goes to the list merge screen and a receiver
    // to Wi-Fi Direct, whichever platform was picked.
    if (sender) {
      showSenderListMergeScreen();
    } else {
      showWifiDirectScreen();
    }
  }
  
  @Override
  protected void clearListeners()
  {
    logger.debug("StartPeerActivity", "clearListeners");
    JioReplicationClient.getInstance().unsetClientListener(this);
  }
  
  @Override
  protected void handleNetworkConnectionChange()
  {
    logger.info("StartPeerActivity", "handleNetworkConnectionChange - IGNORE");
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    logger.debug("StartPeerActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
    // The result is only logged; nothing here reacts to a cancelled activity.
    if (resultCode != -1) {
      logger.debug("StartPeerActivity", "onActivityResult user cancelled?");
    }
  }
  
  @Override
  public void onBackPressed()
  {
    logger.info("StartPeerActivity", "onBackPressed");
    finish();
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    logger.info("StartPeerActivity", "onCreate");
    setContentView(R.layout.activity_select_peer);
    setupTransferTypeView();
    addAndroidButton();
    addIosButton();
    // Sets result code -1 up front, so the caller receives it if this screen finishes without
    // setting another.
    setResult(-1);
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    logger.info("StartPeerActivity", "onDestroy");
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    logger.info("StartPeerActivity", "onPause");
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    logger.info("StartPeerActivity", "onRequestPermissionsResult: permissions: " + Arrays.toString(permissions));
    logger.info("StartPeerActivity", "onRequestPermissionsResult: grantResults: " + Arrays.toString(grantResults));
    // Moves on whatever the grant results are; permissions and grantResults are only logged.
    showNextScreen();
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    logger.info("StartPeerActivity", "onResume");
    // Clears the stored transfer_break preference each time the screen comes back to the front.
    JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.error.transfer_break");
    addListeners();
  }
  
  @Override
  public void showSenderListMergeScreen()
  {
    logger.info("StartPeerActivity", "showSenderListMergeScreen");
    Intent intent = new Intent(this, SenderListMergeClassesActivity.class);
    intent.putExtra("com.zenlerio.jio.jioswitch.transfer_type", transferType);
    intent.putExtra("com.zenlerio.jio.jioswitch.peer_type", peerType);
    intent.putExtra("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
    startNextActivity(intent, true);
  }
  
  /**
   * No peer is connected while the platform is being chosen, so client events are only logged.
   */
  @Override
  public void onTransferCompleteConfirmed()
  {
    logger.debug("StartPeerActivity", "onReady");
  }
  
  @Override
  public void onShowScreen(int screenType)
  {
    logger.debug("StartPeerActivity", "onShowScreen(" + screenType + ")");
  }
  
  @Override
  public void onPrepareToReceive(TransferProgress setup)
  {
    logger.debug("StartPeerActivity", "onPrepareToReceive(" + setup + ")");
  }
  
  @Override
  public void onTransferComplete()
  {
    logger.debug("StartPeerActivity", "onTransferComplete");
  }
  
  @Override
  public void onTransferCancel()
  {
    logger.debug("StartPeerActivity", "onTransferCancel");
  }
  
  protected void addListeners()
  {
    logger.debug("StartPeerActivity", "addListeners");
    JioReplicationClient.getInstance().setClientListener(this);
  }
  
  /**
   * Below API 23, nothing happens here, and the click handlers call showNextScreen directly instead.
   * The check runs on a ThreadManager thread, and only CHANGE_NETWORK_STATE is checked.
   */
  protected void checkPermissions()
  {
    if (!isAtLeastMarshmallow()) {
      return;
    }
    // Set on the calling thread before the task is queued, so a second click sees a non-null list
    // even while the check is still running.
    this.missingPermissions = new ArrayList<String>();
    logger.info("StartPeerActivity", "checkPermissions");
    Runnable task = new Runnable()
    {
      @Override
      public void run()
      {
        ArrayList<String> list = new ArrayList<String>();
        list.add("android.permission.CHANGE_NETWORK_STATE");
        String[] needed = getPermissionsRequired(list);
        if (needed.length > 0)
        {
          logger.info("StartPeerActivity", "checkPermissions: we require " + needed.length + " permissions");
          // Request code 100. The answer arrives in onRequestPermissionsResult, which does not
          // look at the code.
          requestAppPermissions(needed, 100);
          return;
        }
        // On this path showNextScreen, and with it the analytics send and startNextActivity, runs
        // on the ThreadManager thread.
        showNextScreen();
      }
    };
    ThreadManager.getInstance().execute(task, "checkPermissions");
  }
  
  @Override
  public void onButtonPressed(Button button)
  {
    int tag = getButtonTag(button);
    // Tags not listed below fall back to the base class handler.
    switch (tag)
    {
    default: 
      super.onButtonPressed(button);
      break;
    case R.string.dialog_connection_loss_ok_button: 
      gotoConnectionControl();
      break;
    case R.string.exit_confirm_yes: 
      logger.debug("StartPeerActivity", "cancel");
      exitApp(true);
      break;
    // These tags, including the exit dialog's no, only log and take no action here.
    case R.string.button_ok: 
    case R.string.button_cancel: 
    case R.string.exit_confirm_no: 
      logger.debug("StartPeerActivity", "do nothing just close the dialog");
    }
  }
  
  @Override
  protected Fragment createContentFragment()
  {
    return null;
  }
}
