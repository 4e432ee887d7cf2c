/*
 * Sending-side screen that lists heavy data classes such as video, photo, audio and apps, lets the
 * user open per-class item lists, and then start, skip or cancel the transfer before handing off
 * to SenderTransferHeavyClassesActivity. onCreate either restores a saved transfer and jumps
 * straight to monitoring, or shows a please-wait indicator, posts the list fragment and registers
 * data class listeners on a background thread. When class definitions arrive, transfer totals are
 * computed off the UI thread and the wait indicator is hidden. Background threads never touch
 * fragments directly: they send numbered messages through a Messenger to UiHandler, which runs
 * them on the looper of the thread that constructed the activity. Totals such as totalItems and
 * totalBytes are shared inherited state that several methods recompute and read.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.b.m;
import android.support.v4.b.r;
import android.support.v4.b.w;
import android.widget.Button;

import com.zenlerio.jio.jiocore.CoreConnectionManager;
import com.zenlerio.jio.jiocore.SessionManager;
import com.zenlerio.jio.jiocore.dataclass.AppDataClass;
import com.zenlerio.jio.jiocore.dataclass.AudioDataClass;
import com.zenlerio.jio.jiocore.dataclass.PhotoDataClass;
import com.zenlerio.jio.jiocore.dataclass.VideoDataClass;
import com.zenlerio.jio.jiocore.model.AudioItem;
import com.zenlerio.jio.jiocore.model.PhotoItem;
import com.zenlerio.jio.jiocore.model.PrepareToReceive;
import com.zenlerio.jio.jiocore.model.VideoItem;
import com.zenlerio.jio.jiocore.utils.AppLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.data.DataClassItem;
import com.zenlerio.jio.jioswitch.ui.fragments.AppListFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.AudioListFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.BackPressConsumer;
import com.zenlerio.jio.jioswitch.ui.fragments.ButtonEventHolder;
import com.zenlerio.jio.jioswitch.ui.fragments.DataClassListFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.ItemSelectHolder;
import com.zenlerio.jio.jioswitch.ui.fragments.PhotoListFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.ProgressFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.TransferStateListener;
import com.zenlerio.jio.jioswitch.ui.fragments.VideoListFragment;
import com.zenlerio.jio.jioswitch.ui.elements.DataClassCheckBox;
import com.zenlerio.jio.jioswitch.utils.FeedbackPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SenderListHeavyClassesActivity extends BaseTransferActivity implements ProgressFragment.Listener, 
		ItemSelectHolder.ItemSelectCallback, ButtonEventHolder.ButtonEventListener, BackPressConsumer.BackPressListener,
		TransferStateListener.TransferStateCallback {
	private static final String TAG = "SenderListHeavyClassesActivity";
	private static final AppLogger logger = AppLogger.getInstance();
	private static final FeedbackPlayer settings = FeedbackPlayer.getInstance();
	
	/** Flag indicating transfer is resuming. */
	private boolean resumeTransfer;
	/**
	 * Target label taken from the intent extras and forced to "" when absent; it is the fallback
	 * label whenever remoteDevice is still null.
	 */
	private String peerName;
	/**
	 * Consulted first on back press; only a true return from its onBackPress suppresses the
	 * default behaviour.
	 */
	private TransferStateListener backPressHandler;
	/**
	 * Every UI update from background threads goes through this messenger, so messages 1 to 3 are
	 * handled in send order by one UiHandler.
	 */
	private final Messenger messenger = new Messenger(new UiHandler(this));

	/**
	 * To allow other classes to block back button from working and implement their own handling
	 * of it.
	 */
	@Override
	public void setBackPressHandler(TransferStateListener handler) {
		// Passing null restores the default back behaviour, because onBackPressed checks for null
		// before calling the handler.
		backPressHandler = handler;
	}

	@Override
	public void onBackPressed() {
		boolean handled = false;
		
		// The && short-circuits, so a null handler never gets called and the default back action
		// runs.
		if ((backPressHandler != null) && backPressHandler.onBackPress()) {
			handled = true;
		}
		
		if (!handled) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onNextStep(int result, String dcName) {
		// Get fragment reference.
		u_().b();
		DataClassListFragment fragment = (DataClassListFragment) u_().a(R.id.fragment_container);
		
		logger.debug(TAG, "doNextStepTransaction: fragment " + fragment);
		
		if (fragment != null) {
			logger.debug(TAG, "doNextStepTransaction: updateAdapter(" + dcName + "," + result + ")");
			// Lets the list fragment reflect the per-class result before the selection state below
			// is changed.
			fragment.updateAdapter(dcName, result);
		}

		// Update selected DCs based on next step.
		ArrayList<DataClassItem> items = getDataClassList(true);
		// Only a result of 0 deselects; every item whose name equals dcName is cleared, so
		// duplicates by name are all cleared too.
		if (result == 0) {
			for (DataClassItem dc : items) {
				if (dc.getName().equals(dcName)) {
					dc.setSelected(false);
				}
			}
		}

		// Update the UI
		postUpdateFragment();

		// Update transfer estimate.
		if (fragment != null) {
			logger.debug(TAG, "doNextStepTransaction: updateTransferTimeEstimate(" + totalBytes + ")");
			fragment.updateTransferTimeEstimate(totalBytes);
		}

	}

	/**
	 * Progress callbacks are ignored on this screen; progress is shown by the next activity.
	 */
	@Override
	public void onTransferProgress(int progressType, boolean isTransferred, int complete, long current, 
			int totals, long proTotals) {
	}

	@Override
	protected void postUpdateFragment() {
		logger.debug(TAG, "updateFragment: sDataClasses=" + dataClasses);
		// what = 1 is handled by UiHandler case 1, which commits a fresh list fragment from
		// createFragment.
		Message message = Message.obtain();
		message.what = 1;
		try {
			messenger.send(message);
		} catch (RemoteException e) {
			logger.warn(TAG, "problem sending UI update message: " + e.toString());
		}
	}

	@Override
	protected void showPleaseWait(long time) {
		logger.debug(TAG, "turnOnPleaseWait");
		Message message = Message.obtain();
		message.what = 2;
		// obj must be a Long because UiHandler casts it back with (Long); the long time is
		// autoboxed here.
		message.obj = time;
		try {
			messenger.send(message);
		} catch (RemoteException e) {
			logger.warn(TAG, "problem sending UI update message: " + e.toString());
		}
	}

	@Override
	protected void hidePleaseWait(long time) {
		logger.debug(TAG, "turnOffPleaseWait");
		Message message = Message.obtain();
		message.what = 3;
		// what = 3 pairs with showPleaseWait's what = 2 and passes its own timestamp to
		// showProgress(false, ...).
		message.obj = time;
		try {
			messenger.send(message);
		} catch (RemoteException e) {
			logger.warn(TAG, "problem sending UI update message: " + e.toString());
		}
	}


	// ~ CONSTRUCTOR --------------------------------------------------------------------------- 

	public SenderListHeavyClassesActivity() {
		super("SenderListHeavyClassesActivity");
	}

	@Override
	protected m createFragment() {
		// The same helper called with true and false splits the data classes into the transferable
		// and non-transferable lists sent to the fragment.
		ArrayList<DataClassItem> supportedDataClasses = getDataClassList(true);
		ArrayList<DataClassItem> unsupportedDataClasses = getDataClassList(false);
		
		logger.info( TAG, "createFragment: supportedDataClassArrayList=" + supportedDataClasses);
		logger.info( TAG, "createFragment: notSupportedDataClassArrayList=" + unsupportedDataClasses);
		logger.info( TAG, "createFragment: mRemoteDevice=" + remoteDevice);
		logger.info( TAG, "createFragment: mAllJoynPeerDevice=" + peerDevice);
		logger.info( TAG, "createFragment: mTotalBytesToTransfer=" + totalBytes);

		// pass extras directly to new fragment
		final Bundle b = new Bundle();
		// Prefers the session's remote device label and falls back to the label received in the
		// intent.
		final String targetLabel = (remoteDevice == null) ? peerName : remoteDevice.getLabel();
		b.putString("com.zenlerio.jio.jioswitch.target_group_name", targetLabel); 
		b.putInt("com.zenlerio.jio.jioswitch.transfer_type", 0);
		b.putInt("com.zenlerio.jio.jioswitch.transfer_class", 1);
		b.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", totalItems);
		b.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", totalBytes);
		b.putParcelableArrayList("com.zenlerio.jio.jioswitch.transferable_data_classes", supportedDataClasses);
		b.putParcelableArrayList("com.zenlerio.jio.jioswitch.non_transferable_data_classes", unsupportedDataClasses);

        // A new fragment is built on each call, so the list always reflects the totals and lists
        // as they are at the moment message 1 is handled.
        return DataClassListFragment.newInstance(b);
	}

	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		logger.debug(TAG, "onCreate");
		
		// Initialization runs only once across activities, yet onDestroy releases unconditionally.
		if (!isInitialized()) {
			JioSwitchApplication.initialize();
		}

		String targetId = null;
		final Bundle extras = getIntentExtras();
		if (extras != null) {
			// We're receiving the target device id
			targetId = extras.getString("com.zenlerio.jio.jioswitch.target_device_id");
			
			// Set flag to indicate transfer is resuming.
			resumeTransfer = extras.getBoolean("com.zenlerio.jio.jioswitch.transfer_resume", resumeTransfer);
			
			// These two lines log the values before the extras overwrite them; the pair after the
			// reads shows the new values.
			logger.warn(TAG, "onCreate: mPeerName=" + peerName);
			logger.warn(TAG, "onCreate: mAllJoynPeerDevice=" + peerDevice);

			// We're also receiving the target device label
			peerName = extras.getString("com.zenlerio.jio.jioswitch.target_device_label");
			peerDevice = extras.getParcelable("com.zenlerio.jio.jioswitch.target_device");

			logger.warn(TAG, "onCreate: mPeerName=" + peerName);
			logger.warn(TAG, "onCreate: mAllJoynPeerDevice=" + peerDevice);
		}

		// Guarantees that the label fallbacks elsewhere yield "" rather than null.
		if (peerName == null) {
			peerName = "";
		}

		logger.info(TAG,  
				"onCreate: from Intent extras ... target peerId=" + targetId + ", resuming? " + (resumeTransfer ? "YES" : "NO"));

		registerActivity(this.getClass());

		logger.info(TAG, "onCreate: resuming? " + resumeTransfer);
		
		if (resumeTransfer) {
			logger.info(TAG, "onCreate: initTransferStateFromFile");
			// The flag is replaced by the restore result, so a failed restore falls through to the
			// fresh-start path below.
			resumeTransfer = restoreTransferState();
		}
		
		// immediately update user interface to inform user
		if (resumeTransfer) {
			logger.info(TAG, "onCreate: updateUIForTransferMonitoring");
			showTransferMonitoring();
		} else {
			// Fresh start: the wait indicator stays on until onExchangeClassDefinitionsReceived
			// calls hidePleaseWait.
			long time = System.currentTimeMillis();
			logger.warn(TAG, "onCreate: turnOnPleaseWait: " + time);
			showPleaseWait(time);

			postUpdateFragment();

			// Set before listeners are added so a cancel arriving meanwhile is reported as a
			// cancelled media transfer.
			transferring = true;
			
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// Registering listeners runs on a new thread so onCreate returns without
					// waiting for it.
					addDataClassesListener(true);
				}
			};
			new Thread( runnable ).start();
		}

		// Runs on both the resume and fresh paths, starting a session only when none is active.
		if ( !isSessionActive() ) {
			CoreConnectionManager.getInstance().startSession();
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		logger.info(TAG, "onResume()");

		/*
		 * Check to see if we cancelled. If so, we should finish.
		 */
		if ( isTransferCancelled() ) {
			logger.debug(TAG, "onResume: transfer was cancelled");
			finishCancelledTransfer();
		} else if ( isHotspotLost() ) {
			logger.warn(TAG, "onResume: hotspot was lost");
			handleHotspotLost();
		} else {
			addListeners();
		}

		refreshUi();
	}

	@Override
	protected void onPause() {
		super.onPause();

		logger.warn(TAG, "onPause: isFinishing? " + isFinishing());

		// While merely paused a notification with id 3 is posted and listeners stay registered;
		// only when finishing are they removed.
		if (!isFinishing()) {
			notificationManager.notify( 3, notificationBuilder.a() );
		} else {
			removeListeners();
		}
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Called on every destroy, even when onCreate skipped initialize because the app was
		// already initialized.
		JioSwitchApplication.release();
	}

    @Override
    public void onExchangeClassDefinitionsReceived() {
        // Does nothing while class definitions are still pending, so totals are only computed once
        // all have arrived.
        if ( !SessionManager.getInstance().isClassDefinitionsPending() ) {
            logger.warn( TAG, "didReceiveExchangeClassDefinitions" );

          // Count up items and bytes.
           Runnable runnable = new Runnable() {
              @Override
             	public void run() {
            	  // Totals are computed first so createFragment, reached through message 1, sees
            	  // the new totalBytes and totalItems.
            	  computeTransferTotals();
                    
                  logger.debug(TAG, "didReceiveExchangeClassDefinitions: mTotalBytesToTransfer=" + totalBytes);
                  logger.warn(TAG, "didReceiveExchangeClassDefinitions: mAllJoynPeerDevice=" + peerDevice);
               	  logger.debug(TAG, "didReceiveExchangeClassDefinitions: mAllJoynPeerDevice id = " + (peerDevice == null ? "" : peerDevice.getId()));
                  // The remote device is read after the definitions arrive, letting the fragment
                  // label switch from peerName to the device's own label.
                  remoteDevice = SessionManager.getInstance().getRemoteDevice();
              	  logger.debug(TAG, "didReceiveExchangeClassDefinitions: mRemoteDevice=" + remoteDevice);
              	  logger.debug(TAG, "didReceiveExchangeClassDefinitions: mRemoteDevice label = " + (remoteDevice == null ? "" : remoteDevice.getLabel()));
              	  logger.debug(TAG, "didReceiveExchangeClassDefinitions: mRemoteDevice is declared android? " + 
              			  ((remoteDevice != null) && remoteDevice.isAndroid()));
              	  postUpdateFragment();

         		long time = System.currentTimeMillis();
        		logger.warn(TAG, "didReceiveExchangeClassDefinitions: turnOffPleaseWait: " + time);

        		// Sent after message 1 on the same messenger, so the list fragment is updated
        		// before the wait indicator is hidden.
        		hidePleaseWait(time);
            }
          };
            
          new Thread( runnable ).start();
        }
    }


	/**
	 * Adds the given fragment to the fragment container under the given tag.
	 */
	private void showFragment(m fragment, String lbl) {
		// Create and commit the transaction.

		final w ft = u_().a();
		ft.a(R.id.fragment_container, fragment, lbl);
		ft.a((String) null);
		ft.a();
		ft.b(fragment);
	}

	@Override
	public void onButtonPressed(Button button) {
		// The id is compared against string resource ids and the plain numbers 7 and 11 to 14 used
		// for the per-class list buttons.
		final int id = getButtonId(button);
		
		switch (id) {
		case R.string.button_cancel:
			logger.info(TAG, "ask user if they really want to cancel the transfer?");
			showCancelDialog(); 
			break;

		// Each failure button reports the event, clears saved transfer state and refreshes before
		// showing its dialog.
		case R.string.dialog_connection_loss_ok_button:
			reportTransferEvent( "Connection loss during media transfer.");
			clearTransferState();
			refreshUi();
			showConnectionLossDialog();
			break;
			
		case R.string.dialog_hotspot_failure_button:
			reportTransferEvent( "Hotspot failure during media transfer.");
			clearTransferState();
			refreshUi();
			logger.warn(TAG, "onButtonPressed: dialog_hotspot_failure_button");
			showHotspotFailureDialog();
			break;
			
		case R.string.dialog_broken_transfer_ok_button:
			reportTransferEvent( "Break during media transfer.");
			clearTransferState();
			refreshUi();
			showHotspotFailureDialog();
			break;
			
		// Both ids just dismiss; the dialog closes without further action.
		case 7:
		case R.string.dialog_cancel_transfer_continue_button:
			// do nothing, dialog will just disappear
			break;

		// per data class item lists
		case 13:
			showFragment(PhotoListFragment.newInstance(totalBytes, totalItems, null, 0), "PHOTOLIST");
			break;
		case 14:
			showFragment(VideoListFragment.newInstance(totalBytes, totalItems, null, 0), "VIDEOLIST");
			break;
		case 12:
			showFragment(AudioListFragment.newInstance(totalBytes, totalItems, 0), "AUDIOLIST");
			break;
		case 11:
			showFragment(AppListFragment.newInstance(totalBytes, totalItems, 0), "APPLIST");
			break;

		// Exit stops the transfer service before finishing, passing true to finishTransfer.
		case R.string.exit_confirm_yes:
			reportTransferEvent( "User exit during media transfer.");
			clearTransferState();
			refreshUi();
			stopTransferService();
			finishTransfer(true);
			break;
			
		case R.string.exit_confirm_no:
			// do nothing, continue
			break;

		// Cancel stops the service first, then clears state and finishes as a cancelled transfer.
		case R.string.dialog_cancel_transfer_cancel_button:
			logger.warn(TAG, "cancel transfer");
			reportTransferEvent( "Cancelled media transfer.");
			stopTransferService();
			clearTransferState();
			refreshUi();
			finishCancelledTransfer();
			break;

		// start sending buttons
		case R.string.transfer_start:
			// Starts the hand-off to the transfer activity; the sound plays right away since the
			// hand-off runs on another thread.
			showTransferMonitoring();
			
			// play a sound effect
			settings.play(getResources().getStringArray(R.array.hds_send_button), getApplicationContext());
			break;

		case R.string.transfer_skip_heavy: // Skip 
			logger.warn(TAG, "SKIP MEDIA - GO TO RECOMMENDED APPS - we are no longer transferring");
			// Cleared first so a later onTransferCancelled does not report a cancelled media
			// transfer.
			transferring = false;
			reportTransferEvent( "Skipped Photos, Videos and Music.");
			
			clearTransferState();
			refreshUi();
			
			// Update transfer state.
			CoreConnectionManager.getInstance().setTransferState(2);
			// Go to next activity
			gotoTransferEnd( "com.zenlerio.jio.jioswitch.transfer_skip");
			
			// play a sound effect
			settings.play(getResources().getStringArray(R.array.hds_skip_button), getApplicationContext());
			break;

		default:
			// Any id not handled here is passed to the base activity.
			super.onButtonPressed(button);
			break;
		}
	}

	/**
	 * Holds the activity only weakly, so queued messages do not keep a destroyed activity
	 * reachable; once it is collected, messages are dropped.
	 */
	private static class UiHandler extends Handler {
		private final WeakReference<SenderListHeavyClassesActivity> activityRef;

		public UiHandler(final SenderListHeavyClassesActivity activity) {
			activityRef = new WeakReference<SenderListHeavyClassesActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			final SenderListHeavyClassesActivity act = activityRef.get();
			if (act != null) {
				final r fm = act.u_();
				final m fragment = fm.a(R.id.fragment_container);

				switch (msg.what) {
				case 1: {
					logger.warn(TAG, "mHandler.handleMessage: MSG_POST_UPDATE_FRAGMENT");

					final w transaction = fm.a();
					// With no fragment in the container a fresh one is committed; otherwise a
					// fresh one replaces it only while act.visible is true, so an update sent
					// while hidden is discarded, not deferred.
					if (fragment == null) {
						logger.debug(TAG, "mHandler.handleMessage: add new fragment");

						transaction.a(R.id.fragment_container, 
								act.createFragment());
						transaction.a((String) null);

						transaction.b();
					} else {
						if (act.visible) {
							logger.debug(TAG, "mHandler.handleMessage: update the fragment");

							transaction.b(R.id.fragment_container, 
									act.createFragment());
							transaction.a((String) null);

							transaction.b();
						} else {
							logger.debug(TAG, "mHandler.handleMessage: activity is not visible");
						}
					}
					break;
				}

				case 2: {
					// Unboxes the Long timestamp set by showPleaseWait; showProgress(true, ...)
					// turns the indicator on.
					long epoch = (Long) msg.obj;
					logger.debug(TAG, "mHandler.handleMessage MSG_START_PLEASE_WAIT " + epoch);

					act.showProgress(true, epoch);
					break;
				}
				case 3:
					long epoch = (Long) msg.obj;
					logger.debug(TAG, "mHandler.handleMessage MSG_POST_STOP_PLEASE_WAIT " + epoch);

					act.showProgress(false, epoch);
					break;
				}
			}
		}
	}

	@Override
	public void onTransferCancelled() {
		// Reports only if a transfer was in progress, then always clears the flag and saved state.
		if (transferring) {
			reportTransferEvent( "Cancelled media transfer.");
		}
		transferring = false;
		clearTransferState();
		refreshUi();
		
		// Finishes at once if the transfer already completed; otherwise cancelPending is set
		// instead.
		if (isTransferComplete()) {
			finishCancelledTransfer();
		} else {
			cancelPending = true;
		}
	}

	private void stopTransferService () {
		CoreConnectionManager.getInstance().stopTransfer();
	}

	protected void showTransferMonitoring() {
		logger.warn(TAG, "updateUIForTransferMonitoring: mRemoteDevice=" + remoteDevice);
		logger.warn(TAG, "updateUIForTransferMonitoring: mPeerIsAndroid? " + 
				(peerType == 1));

		// Summaries and totals are refreshed on the calling thread before the background work
		// below reads them.
		reportDataClassCounts();
		refreshTransferTotals();
		
		logger.info(TAG, "updateUIForTransferMonitoring: sDataClasses=" + dataClasses);
		logger.info(TAG, "updateUIForTransferMonitoring: sSelectedManagers=" + selectedManagers);
		
		final Intent i = new Intent(this, SenderTransferHeavyClassesActivity.class);

		// off the UI thread
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Reset and update progress setup.
				final String setupJson = buildProgressSetup();
				CoreConnectionManager.getInstance().sendProgressSetup( setupJson);

				// Reuses the incoming extras when present so earlier keys travel on to the next
				// activity.
				Bundle extras = getIntentExtras();
				if (extras == null) {
					extras = new Bundle();
				}
				
				// update totals
				logger.info(TAG, "updateUIForTransferMonitoring: mTotalItemsToTransfer=" + totalItems);
				logger.info(TAG, "updateUIForTransferMonitoring: mTotalBytesToTransfer=" + totalBytes);

				extras.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", totalItems);
				extras.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", totalBytes);
				extras.putIntArray("com.zenlerio.jio.jioswitch.transferable_data_classes_selected", selectedDataClasses);

				// add remote device name
				String peerReferrerName = (remoteDevice == null) ? 
						peerName : 
						remoteDevice.getLabel();
						
				extras.putString("com.zenlerio.jio.jioswitch.target_device_label", peerReferrerName);
				extras.putParcelable("com.zenlerio.jio.jioswitch.target_device", peerDevice);

				i.putExtras(extras);

				// Launched from the background thread once the setup has been sent to the
				// receiver.
				startNextActivity( i, true );
			}
		};
		new Thread( runnable ).start();
	}


	/**
	 * Adds a summary for each of the video, photo, audio and app data classes that has items.
	 */
	private void reportDataClassCounts() {
		// Managers are looked up by keys 14, 13, 12 and 11 and cast to video, photo, audio and app
		// classes; only non-empty lists add a summary, e.g. 3 videos gives addDataClassSummary(14,
		// 3, bytes).
		VideoDataClass menuVideo = (VideoDataClass) dataClassManagers.get(14);
		List<VideoItem> videoItems = menuVideo.getItems();
		if ( (videoItems != null) && (videoItems.size() > 0)) {
			addDataClassSummary( 14, videoItems.size(), menuVideo.getTotalBytes() );
		}

		PhotoDataClass menuPhoto = (PhotoDataClass) dataClassManagers.get(13);
		List<PhotoItem> photoItems = menuPhoto.getItems();
		if ( (photoItems != null) && (photoItems.size() > 0)) {
			addDataClassSummary( 13, photoItems.size(), menuPhoto.getTotalBytes() );
		}

		AudioDataClass menuMusic = (AudioDataClass) dataClassManagers.get(12);
		List<AudioItem> musicItems = menuMusic.getItems();
		if ( (musicItems != null) && (musicItems.size() > 0)) {
			addDataClassSummary( 12, musicItems.size(), menuMusic.getTotalBytes() );
		}

		AppDataClass menuApp = (AppDataClass) dataClassManagers.get(11);
		List<AppDataClass.DataItem> appItems = menuApp.getItems();
		if ( (appItems != null) && (appItems.size() > 0)) {
			addDataClassSummary( 11, appItems.size(), menuApp.getTotalBytes() );
		}
	}

	/**
	 * Builds the progress setup message sent to the receiver. The totals are reset to the
	 * remaining items and bytes of the transferable data classes; skipped data classes are
	 * listed separately.
	 */
	private String buildProgressSetup() {
		final JSONObject setupObject = new JSONObject();

		try {
			logger.info(TAG, "getProgressSetup: mTotalBytesToTransfer=" + totalBytes); 

			setupObject.put("data.type", 
					101);	

			setupObject.put("progress.setup.key.transfer.type",
					1);

			// Both totals are rebuilt from scratch below; if dataClasses is null they stay 0.
			totalItems = 0;
			totalBytes = 0;

			logger.info(TAG, "getProgressSetup: sDataClasses=" + dataClasses); 

			if (dataClasses != null) {
				final JSONArray transferableList = new JSONArray();
				final JSONArray skippedList = new JSONArray();

				for (DataClassItem dc : dataClasses.values()) {
					final int current = dc.getItemProgress();
					final int total = dc.getItemCount();

					final long currentBytes = dc.getByteProgress();
					final long totalBytesDC = dc.getByteCount();
					
					logger.info(TAG, "getProgressSetup: itemProgress=" + current + "/" + total +	", byteProgress=" + 
					        currentBytes + "/" + totalBytesDC); 

					// Example: 10 items with 4 done and 1000 bytes with 400 sent gives 6 remaining
					// items and 600 remaining bytes.
					final int remainingItems = total - current;
					final long remainingBytes = totalBytesDC - currentBytes;
					
					// Set remaining counts.
					dc.setRemainingItems(remainingItems);
					dc.setRemainingBytes(remainingBytes);
					
					final boolean isTransferable = dc.isTransferable();
					final boolean isSkipped = dc.isSkipped();
					
					final JSONObject dcObject = dc.toJsonObject();
					
					// Update list and totals.
					if (isTransferable && (total > 0)) {
						totalItems+= remainingItems;
						totalBytes+= remainingBytes;
						
						transferableList.put(dcObject);
					}
					// Otherwise, just update skipped list.
					else if (isSkipped) {
						skippedList.put(dcObject);
					}
				}

				// Include list and skipped list as part of message.
				setupObject.put("progress.setup.key.list", transferableList);
				setupObject.put("progress.setup.key.skipped.list", skippedList);
			}

			setupObject.put("data.count",
					totalItems); 
			setupObject.put("data.bytes",
					totalBytes);

			// The wrapper is used only for the debug string and the resume checks; the resuming
			// result is logged, not returned.
			final PrepareToReceive setupObject2 = new PrepareToReceive( setupObject);
			
			logger.debug(TAG, "getProgressSetup: setupObject=" + setupObject2.toDebugString());
			logger.warn(TAG, "getProgressSetup: from intent ... transfer is resuming? " + (resumeTransfer ? "YES" : "NO"));
			
			boolean resuming = isSetupSaved(setupObject2) || isStateSaved(setupObject2); 
			logger.warn(TAG, "getProgressSetup: from data ... transfer is resuming? " + (resuming ? "YES" : "NO"));
			
		} catch (JSONException e) {
			logger.warn(TAG, "getProgressSetup: problem creating progress setup: " + e.toString());
		}
		
		return setupObject.toString();
	}


	@Override
	public void onTransferError(int reason) {
		logger.warn(TAG, "Transfer Error #" + reason);
		
		// Only positive reasons show a dialog, posted to mainHandler; zero or negative reasons are
		// only logged.
		if (reason > 0) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
						showTransferErrorDialog();
				}});
		}
	}

	private void gotoTransferEnd (final String mode) {
		logger.debug( TAG, "gotoSenderTransferEnd(" + mode + ") mRemoteDevice=" + remoteDevice);
		logger.debug( TAG, "gotoSenderTransferEnd(" + mode + ") mAllJoynPeerDevice=" + peerDevice);

		Bundle extras = getIntentExtras();
		if (extras == null) {
			extras = new Bundle();
		}
		
		// add remote device name
		String label = (remoteDevice == null) ?
				peerName :
				remoteDevice.getLabel();

		extras.putString("com.zenlerio.jio.jioswitch.target_device_label", label);
		extras.putParcelable("com.zenlerio.jio.jioswitch.target_device", peerDevice);
		
		// mode is used as an extra key set to true, e.g. the skip button passes
		// "com.zenlerio.jio.jioswitch.transfer_skip".
		extras.putBoolean(mode, true);

		final Intent i = new Intent(this, SenderTransferHeavyClassesActivity.class);
		i.putExtras(extras);
		startNextActivity( i, true );
	}

	@Override
	protected void addListeners() {
		logger.info(TAG, "addListeners sHotspotSupported? " + hotspotSupported + ", transfer type: " + 
		    transferType);
		
		CoreConnectionManager manager = CoreConnectionManager.getInstance();
		
		manager.addConnectionListener( this);
		manager.addCoreEventListener( this);		

		// Listens for the hotspot when it is supported, otherwise starts discovery.
		if (hotspotSupported) {
			startHotspotListening();
		} else {
			startDiscovery(true);
		}
	}

	@Override
	protected void removeListeners() {
		CoreConnectionManager manager = CoreConnectionManager.getInstance();

		manager.removeCoreEventListener( this);
		manager.removeConnectionListener( this);

		// Also drops hotspot and transfer listeners, which addListeners does not register here.
		removeHotspotListener();
		
		removeTransferListener();
	}
	
	@Override
	public void onCheckboxClicked(DataClassCheckBox checkBox) {
		logger.debug(TAG, "onCheckboxClicked(" + checkBox + ") checkbox is selected? " + checkBox.isChecked());
		
		// Totals are recomputed from the new selection before the estimate is pushed to the list
		// fragment.
		refreshTransferTotals();
		logger.debug(TAG, "onCheckboxClicked() mTotalBytesToTransfer=" + totalBytes);

		DataClassListFragment fragment = (DataClassListFragment) u_().a(R.id.fragment_container);
		if (fragment != null) {
			logger.debug(TAG,  "onCheckboxClicked() updateTransferTimeEstimate(" + totalBytes + ")");
			fragment.updateTransferTimeEstimate(totalBytes);
		}
	}
}
