/*
 * Runs the Wi-Fi Direct pairing screen. It builds a sender or receiver layout from transferType,
 * starts or reuses the replication service in the matching mode, and reacts to messages that the
 * replication client posts to a weak-referenced UiHandler. Those messages update discovery state,
 * the peer grid, the local device label, hotspot credentials and connection status, and a
 * confirmed connection opens the next transfer activity after one second. Side paths create a
 * Wi-Fi Direct group for an iPhone (peerType 2), hand off to the JioPhone file share screen
 * (peerType 3), switch to OTG or third-party Wi-Fi, or load files from a SEND intent. The fields
 * transferType, peerType and discoveryEnabled are read by the click handlers, the message handlers
 * and onResume to decide which animations and screens are allowed.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zenlerio.jio.jiocore.JioClassDefinitions;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.hotspot.SharingState;
import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.card.CardManager;
import com.zenlerio.jio.jioswitch.card.TransferCard;
import com.zenlerio.jio.jioswitch.icons.DrawableLoader;
import com.zenlerio.jio.jioswitch.model.DataClassInfo;
import com.zenlerio.jio.jioswitch.ui.controllers.CustomRippleEffect;
import com.zenlerio.jio.jioswitch.ui.controllers.DeviceListAdapter;
import com.zenlerio.jio.jioswitch.ui.fragments.AlertDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.CancelTransferDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.ExitConfirmDialog;
import com.zenlerio.jio.jioswitch.ui.fragments.HotspotFailureDialog;
import com.zenlerio.jio.jioswitch.ui.fragments.PleaseWaitDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.TwoButtonDialogFragment;
import com.zenlerio.jio.jioswitch.utils.AnalyticsEventSender;
import com.zenlerio.jio.jioswitch.utils.GpsUtils;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;
import com.zenlerio.jio.otg.UsbService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class WifiDirectActivity extends BasePeerTransferActivity implements DeviceListAdapter.OnDeviceSelectedListener, AlertDialogFragment.OnAlertButtonListener,
		CancelTransferDialogFragment.CancelTransferListener, ExitConfirmDialog.OnButtonPressedListener,
		SharedFileLoader.SharedFileLoaderListener, TwoButtonDialogFragment.OnDialogButtonListener, HotspotFailureDialog.OnActionButtonListener
{
	/**
	 * Static, so it outlives this instance; set to true in onBackPressed just before the activity
	 * finishes.
	 */
	public static boolean exitRequested;
	private static final FileLogger log;
	private final AnalyticsEventSender eventSender;
	/**
	 * Set to true when a peer is picked in onDeviceSelected and cleared again when
	 * onConfirmedConnection arrives.
	 */
	private final AtomicBoolean connectionPending;
	/**
	 * Runs the delayed tooltip show and hide runnables and the posted receiver ripple start,
	 * separate from the handler that receives client messages.
	 */
	private final Handler uiHandler2;
	/**
	 * Registered with the replication client in addListeners and removed in clearListeners; every
	 * client message reaches this activity through it.
	 */
	protected final Handler connectionHandler;
	private TextView deviceConnectedText;
	private TextView deviceNameText;
	/**
	 * Mirrors the discovery state reported by message 24; it gates the animations, the iOS button,
	 * and the JioPhone and file share hand-offs.
	 */
	private boolean discoveryEnabled;
	/**
	 * Set when a selected light data class has type 3; afterwards sharing goes through
	 * startBackgroundPrep (contact count first) instead of launchFileShareScreen.
	 */
	private boolean hasSpecialDataType;
	/**
	 * Both read from the launch extras in onCreate when the intent is not a share intent;
	 * onDeviceSelected uses them to reject a peer that cannot resume the card.
	 */
	private boolean isResumingCard;
	/**
	 * Colours cycled for the hotspot credential text, so that a changed password is drawn in a
	 * different colour from the previous one.
	 */
	private int[] passwordColours;
	private int passwordColourIndex;
	private final PleaseWaitDialogFragment waitDialog;
	private TextView wifiInfoText;
	static
	{
		log = FileLogger.getInstance();
		exitRequested = false;
	}
	private TransferCard transferCard;
	private CustomRippleEffect receiverRipple;
	private LinearLayout sliderLayout;
	private LinearLayout shareButtonLayout;
	private TextView statusText;
	private DeviceListAdapter deviceAdapter;
	private ImageView scannerLine;

	/**
	 * The framework builds activities on the main thread, so both Handler instances created here
	 * are bound to the main Looper and run their work on the UI thread.
	 */
	public WifiDirectActivity()
	{
		super("WifiDirectActivity");
		this.eventSender = AnalyticsEventSender.getInstance();
		this.connectionPending = new AtomicBoolean(false);
		this.uiHandler2 = new Handler();
		this.waitDialog = new PleaseWaitDialogFragment();
		this.connectionHandler = new UiHandler(this);
		// Three colours: the index starts at 0 and incrementPasswordColourIndex wraps it back to 0
		// after 2.
		this.passwordColours = new int[] { TextFormatter.hotspotEnableTextColor, TextFormatter.redColor, TextFormatter.blueColor };
		this.passwordColourIndex = 0;
	}

	/**
	 * The only button offered exits the activity, through exit_activity in onButtonPressed.
	 */
	private void showLocationError()
	{
		log.error("WifiDirectActivity", "onLocationError: ERROR_LOCATION_NOT_ENABLED");
		Bundle bundle = new Bundle();
		bundle.putString("title",getResources().getString(R.string.location_disabled_title));
		bundle.putString("message", getResources().getString(R.string.location_required_message));
		bundle.putInt("button",R.string.exit_activity);
		AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
		alertDialogFragment.setArguments(bundle);
		alertDialogFragment.show(this.getSupportFragmentManager(), "AlertDialogFragment");
	}

	private void startTransferFlow()
	{
		// Resets the screen to the waiting state: slider back down, credential line showing the
		// wait text through the null path of updateAccessPointDetails, and the enabling notice
		// visible.
		openSlider();
		updateAccessPointDetails((String) null, (String) null);
		showP2pEnabling();
		if(transferType == 0)
		{
			deviceConnectedText.setText(R.string.file_send_note_with_android);
			deviceConnectedText.setTextColor(Color.parseColor("#ffffff"));
		}
		else
		{
			deviceConnectedText.setText(R.string.file_receive_note_with_android);
			deviceConnectedText.setTextColor(Color.parseColor("#3E4182"));
		}
		// Mode 3 is used when transferType is 1 and mode 1 otherwise, the same rule as in
		// startReplicationService and the connection failure retry in onButtonPressed.
		int operationMode = 1;
		// Drops back from the iPhone (2) or file share (3) peer type, so the iOS button sees a
		// fresh state again.
		peerType = 1;
		if(this.transferType == 1)
		{
			operationMode = 3;
		}
		// A bound client can restart the Wi-Fi Direct service directly; otherwise the service
		// itself has to be started first.
		if(JioReplicationClient.getInstance().isEngineBound())
		{
			JioReplicationClient.getInstance().startWifiDirectService(operationMode);
		}
		else
		{
			startReplicationService();
		}
	}

	/**
	 * First time tip
	 */
	private void scheduleFirstTimeToolTip()
	{
		log.debug("WifiDirectActivity","scheduleFirstTimeToolTip:");

		// schedule to show the first-time label
		this.uiHandler2.postDelayed( new Runnable() {
			@Override
			public void run()
			{
				boolean shouldShowFirstTimeToolTip = JioSwitchApplication.getBooleanPreference("show_wifi_direct_pairing_tip", true);
				log.debug("WifiDirectActivity", "scheduleFirstTimeToolTip: scheduled display .. shouldShowFirstTimeToolTip? "+ shouldShowFirstTimeToolTip);
				log.debug("WifiDirectActivity", "scheduleFirstTimeToolTip: scheduled display .. is the tool tip GONE? "+ (WifiDirectActivity.this.wifiInfoText.getVisibility() == View.GONE));
				log.debug("WifiDirectActivity", "scheduleFirstTimeToolTip: scheduled display .. is the tool tip INVISIBLE? "+ (WifiDirectActivity.this.wifiInfoText.getVisibility() == View.INVISIBLE));
				if (shouldShowFirstTimeToolTip && WifiDirectActivity.this.wifiInfoText.getVisibility() == 4)
				{
					log.error("WifiDirectActivity", "scheduleFirstTimeToolTip: displaying?");
					WifiDirectActivity.this.showFirstTimeToolTip();
					JioSwitchApplication.recordBooleanPreference("show_wifi_direct_pairing_tip", false);
				}
			}
		}, 5000L);

		// also schedule to hide the first-time label
		this.uiHandler2.postDelayed( new Runnable() {
			@Override
			public void run()
			{
				boolean shouldShowFirstTimeToolTip = JioSwitchApplication.getBooleanPreference("show_wifi_direct_pairing_tip", true);
				log.debug("WifiDirectActivity", "scheduleFirstTimeToolTip: scheduled hide .. shouldShowFirstTimeToolTip? "+ shouldShowFirstTimeToolTip);
				log.debug("WifiDirectActivity", "scheduleFirstTimeToolTip: scheduled hide .. is the tool tip visible? "+ (WifiDirectActivity.this.wifiInfoText.getVisibility() == View.VISIBLE));
				if (!shouldShowFirstTimeToolTip && WifiDirectActivity.this.wifiInfoText.getVisibility() == View.VISIBLE)
				{
					WifiDirectActivity.this.hideFirstTimeToolTip();
				}
			}
		}, 10000L);
	}

	/**
	 * Used before handling a share intent: transferType 0 takes the sender branches, peerType 1 is
	 * the default, and the stored profile name is reapplied to the local device.
	 */
	private void resetTransferState()
	{
		transferType = 0;
		peerType = 1;
		updateProfileName();
	}

	private void showFirstTimeToolTip()
	{
		// Shares wifiInfoText with showP2pEnabling, which uses a different background, so the
		// background is set again each time.
		this.wifiInfoText.setBackgroundResource(R.drawable.custom_bg_wifi_direct_tip);
		this.wifiInfoText.setText(R.string.first_time_pairing);
		this.wifiInfoText.setVisibility(View.VISIBLE);
		log.error("WifiDirectActivity", "showFirstTimeToolTip: mWifiInfo is visible? "+ (this.wifiInfoText.getVisibility() == View.VISIBLE));
	}

	/**
	 * Show user a dialog when an invalid connection is made to resume transfer
	 */
	private void showInvalidResumeDialog()
	{
		// The only button just dismisses the dialog; the user stays on the pairing screen and can
		// pick another peer.
		showMessage(getString(R.string.invalid_receiver_for_resume), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				dialog.dismiss();
			}
		});
	}

	private void showP2pEnabling()
	{
		// Stays visible until the iOS button calls hideP2pEnabling or an animation start sets the
		// text to GONE.
		this.wifiInfoText.setBackgroundResource(R.drawable.custom_bg_hotspot_enable);
		this.wifiInfoText.setText(R.string.enabling_wifi_direct_wait_text);
		this.wifiInfoText.setVisibility(View.VISIBLE);
		log.error("WifiDirectActivity", "showP2pEnabling: mWifiInfo is visible? "+ (this.wifiInfoText.getVisibility() == View.VISIBLE));
	}
	
	private void showPleaseWaitDialog()
	{
		// Dismissed by needsDefaultAppPrompt once the background contact count has finished.
		this.waitDialog.setMessage(getString(R.string.please_wait_for_contacts));
		this.waitDialog.show(this.getSupportFragmentManager(), "PleaseWaitDialogFragment");
	}

	private void startAnimations()
	{
		log.debug("WifiDirectActivity", "startAnimations");
		// transferType 1 gets the ripple around the receiver avatar; every other value gets the
		// scanning line over the sender's peer grid.
		if (transferType == 1)
		{
			animateUiForReceiver();
		}
		else
		{
			animateUiForSender();
		}
	}

	private void startBackgroundPrep()
	{
		this.showPleaseWaitDialog();
		// countContacts runs off the UI thread; the result comes back through runOnUiThread
		// because needsDefaultAppPrompt touches the dialog and starts an activity.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final int totalContactsCount = WifiDirectActivity.this.countContacts();
					WifiDirectActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							WifiDirectActivity.this.needsDefaultAppPrompt(totalContactsCount);
						}
					});
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void startReplicationService()
	{
		log.debug("WifiDirectActivity", "startReplicationService: mTransferType? " + this.transferType);
		// Same mode rule as in startTransferFlow: 3 when transferType is 1, otherwise 1.
		int operationMode = 1;
		if (this.transferType == 1)
		{
			operationMode = 3;
		}
		log.debug("WifiDirectActivity", "startReplicationService: operationMode? " + operationMode);
		final JioReplicationClient client = JioReplicationClient.getInstance();
		if (!client.isEngineBound())
		{
			log.debug("WifiDirectActivity", "startReplicationService: we need to enable replication!");
			// Reuses the launch extras so that the service sees the same parameters as the
			// activity, adding the services flag, the Wi-Fi Direct mode and the transfer
			// notification.
			Bundle intentExtras = getIntentExtras();
			log.debug("WifiDirectActivity", "startReplicationService: current activity params " + intentExtras);
			if (intentExtras == null)
			{
				intentExtras = new Bundle();
			}
			intentExtras.putInt("SERVICES_TO_START", 8);
			intentExtras.putInt("com.zenlerio.jio.wifidirect.EXTRA_MODE", operationMode);
			intentExtras.putParcelable("com.zenlerio.jio.jioswitch.notification", this.notificationManager.getTransferNotification());
			final boolean replicationServiceStarted = JioSwitchApplication.startReplicationService(intentExtras);
			log.debug("WifiDirectActivity", "startReplicationService: replication service starting? " + (replicationServiceStarted ? "YES" : "NO"));
		}
		else
		{
			log.debug("WifiDirectActivity", "startReplicationService: client already bound");
			// Read only for the log line; the service is restarted in the chosen mode either way.
			final boolean flag1 = client.isUsingWifiDirect();
			log.debug("WifiDirectActivity", "startReplicationService: client is using the wifi direct service? " + flag1);
			client.startWifiDirectService(operationMode);
		}
		log.error("WifiDirectActivity", "startReplicationService: DONE");
	}

	private void stopAnimations()
	{
		log.error("WifiDirectActivity", "stopAnimations:");

		// Each view is null-checked because clearViews nulls some of them in onDestroy, and only
		// one of the ripple and the scanner line is bound for a given transferType.
		if (this.receiverRipple != null)
		{
			this.receiverRipple.stopRipple();
		}

		if (this.sliderLayout != null)
		{
			if (this.sliderLayout.getAnimation() != null)
			{
				this.sliderLayout.getAnimation().cancel();
			}
		}

		if (this.scannerLine != null)
		{
			final Animation scannerAnimation = this.scannerLine.getAnimation();
			if (scannerAnimation != null)
			{
				// Cancel, reset and clearAnimation leave getAnimation returning null, so the next
				// animateUiForSender builds a fresh TranslateAnimation instead of restarting a
				// cancelled one.
				scannerAnimation.cancel();
				scannerAnimation.reset();
			}
			this.scannerLine.clearAnimation();
			this.scannerLine.setVisibility(View.INVISIBLE);
		}
	}

	private void dismissWaitDialog()
	{
		this.waitDialog.dismissSafely();
	}

	private void stopReplicationService()
	{
		log.error("WifiDirectActivity", "stopReplicationService:");
		log.debug("WifiDirectActivity", "stopReplicationService: stop service");
		// Stops the service first and then unbinds the client, so a later startReplicationService
		// finds isEngineBound false and starts the service again.
		JioSwitchApplication.stopReplicationService();
		log.debug("WifiDirectActivity", "stopReplicationService: unbind client");
		JioReplicationClient.getInstance().unbind();
	}

	private void updateActionBarTitle()
	{
		final int actionbarTitle = (this.transferType == 0) ? R.string.actionbar_title_for_sender : R.string.actionbar_title_for_receiver;
		// Title is taken from transferType, 0 for the sender title and any other value for the
		// receiver title; called on each onResume.
		setDrawerLockAndTitle(1, getString(actionbarTitle));
	}

	private void setupIosButton()
	{
		// The same flag chooses the analytics labels, the arrow icon and which of the two layout
		// buttons gets the listener.
		final boolean isReceiver = this.transferType == 1;
		final String[] labels = getResources().getStringArray(isReceiver ? R.array.rs_ios_button : R.array.ss_sendToIos_button);
		final Drawable iosIcon = DrawableLoader.loadDrawable(this, isReceiver ? R.xml.ic_enter_folder : R.xml.ic_slider_open);
		final Button iosButton = (Button) this.findViewById(isReceiver ? R.id.receive_from_iphone : R.id.send_to_iphone);
		iosButton.setCompoundDrawablesWithIntrinsicBounds((Drawable) null, (Drawable) null, iosIcon, (Drawable) null);
		iosButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				// Before discovery is on, a tap only shows the wait toast; once peerType is 2,
				// later taps are allowed even if discovery has not been reported.
				if (!WifiDirectActivity.this.discoveryEnabled && WifiDirectActivity.this.peerType != 2)
				{
					WifiDirectActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(WifiDirectActivity.this, R.string.creating_hotspot_wait, Toast.LENGTH_SHORT).show();
						}
					});
				}
				else
				{
					WifiDirectActivity.this.hideP2pEnabling();
					WifiDirectActivity.this.shareButtonLayout.setVisibility(View.GONE);
					WifiDirectActivity.this.sliderLayout.setVisibility(View.VISIBLE);
					WifiDirectActivity.this.eventSender.sendEvents(labels, WifiDirectActivity.this.getApplicationContext());
					if(WifiDirectActivity.this.transferType == 0)
						WifiDirectActivity.this.deviceConnectedText.setTextColor(Color.parseColor("#FFFFFF"));
					else
						WifiDirectActivity.this.deviceConnectedText.setTextColor(Color.parseColor("#3E4182"));
					// The enabling text is written only on the first tap; after that
					// updateAccessPointDetails owns this text while peerType is 2 and would be
					// overwritten otherwise.
					if(WifiDirectActivity.this.peerType != 2)
						WifiDirectActivity.this.deviceConnectedText.setText(WifiDirectActivity.this.getString(R.string.hotspot_enabling));
					WifiDirectActivity.this.peerType = 2;
					final Animation slide = AnimationUtils.loadAnimation(WifiDirectActivity.this.getApplicationContext(), R.anim.slide_up_animation);
					WifiDirectActivity.this.sliderLayout.startAnimation(slide);
					WifiDirectActivity.this.sliderLayout.setClickable(true);
					// Asks the client to create a group; the SSID and password come back later as
					// message 28 and are shown by updateAccessPointDetails.
					JioReplicationClient.getInstance().createWifiDirectGroup();
				}
			}
		});
	}

	// JioPhone button
	private void setupJioPhoneButton()
	{
		// The receive side (transferType 1) opens the file share screen directly, while the send
		// side first checks which data classes are selected.
		final boolean isForJioPhoneSender = this.transferType == 1;

		final Button jiophoneButton = (Button) this.findViewById(R.id.shareToJiophone);

		jiophoneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				if (isForJioPhoneSender)
				{
					String[] jiophoneInstructions = WifiDirectActivity.this.getResources().getStringArray(R.array.jp_receive_data_button);
					WifiDirectActivity.this.eventSender.sendEvents(jiophoneInstructions, WifiDirectActivity.this.getApplicationContext());

					// The sharing flag is set before the file share screen is launched, true for
					// receiving from a JioPhone and false for sending to one.
					SharingState.setSharingEnabled(true);
					WifiDirectActivity.this.launchFileShareScreen();
				}
				else
				{
					String[] jiophoneInstructions = WifiDirectActivity.this.getResources().getStringArray(R.array.jp_send_data_button);
					WifiDirectActivity.this.eventSender.sendEvents(jiophoneInstructions, WifiDirectActivity.this.getApplicationContext());

					SharingState.setSharingEnabled(false);
					WifiDirectActivity.this.checkLighterDataType();

				}
			}
		});

		if (isForJioPhoneSender)
		{
			jiophoneButton.setBackgroundColor(Color.parseColor("#DCF2EE"));
			jiophoneButton.setTextColor(Color.parseColor("#3E4182"));
			jiophoneButton.setText(R.string.receive_files_from_jiophone);

		}
		else
		{
			jiophoneButton.setBackgroundColor(Color.parseColor("#CC66BFE9"));
			jiophoneButton.setTextColor(Color.parseColor("#ffffff"));
			jiophoneButton.setText(R.string.share_files_to_jiophone);
		}
	}

	/**
	 * Setup the close button
	 */
	private void setupCloseIcon()
	{
		final ImageView closeIcon = (ImageView) this.findViewById(R.id.close_icon);
		final Drawable closeIconDrawable = DrawableLoader.loadDrawable(this, R.xml.ic_arrow_down);
		closeIcon.setImageDrawable(closeIconDrawable);
		closeIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				// The dialog's positive answer reopens the slider and its negative answer restarts
				// the transfer flow, through onPositiveClick and onNegativeClick with the tag used
				// here.
				showContinueWithIosDialog();
			}
		});
	}

	private void animateUiForReceiver()
	{
		// Posted rather than run inline so the ripple starts after any pending layout work on the
		// UI thread; the ripple is null-checked because onDestroy may have cleared it.
		this.uiHandler2.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (WifiDirectActivity.this.receiverRipple != null)
				{
					WifiDirectActivity.this.wifiInfoText.setVisibility(View.GONE);
					// The ripple starts only once discovery is on or an iPhone group is being
					// created; the info text is hidden either way.
					if (WifiDirectActivity.this.discoveryEnabled || WifiDirectActivity.this.peerType == 2)
					{
						WifiDirectActivity.this.receiverRipple.startRipple();
					}
				}
				log.error("WifiDirectActivity", "animateUiForReceiver: DONE .. mWifiInfo is visible? "+ (wifiInfoText.getVisibility() == View.VISIBLE));
			}
		});
	}

	private void animateUiForSender()
	{
		log.error("WifiDirectActivity", "animateUiForSender: "+ discoveryEnabled);
		wifiInfoText.setVisibility(View.GONE);
		// scannerLine is bound only by initSenderLayout, so it stays null on the receiver layout.
		if(scannerLine != null)
		{
			scannerLine.setVisibility(View.VISIBLE);
			Animation scannerAnimation = scannerLine.getAnimation();
			if (scannerAnimation == null)
			{
				// Moves the line from the top of its parent (y = 0) to its full parent height (y =
				// 1.0) over 2000 ms and repeats forever in reverse, so it sweeps down and back up.
				scannerAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f,
						TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f);
				scannerAnimation.setDuration(2000);
				scannerAnimation.setRepeatCount(-1);
				scannerAnimation.setRepeatMode(Animation.REVERSE);
				scannerAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			}
			scannerLine.startAnimation(scannerAnimation);
		}
	}

	private void showContinueWithIosDialog()
	{
		// The tag passed to show is what onPositiveClick and onNegativeClick compare against.
		final TwoButtonDialogFragment dialog = TwoButtonDialogFragment.newInstance
				(getString(R.string.wifi_direct_continue_ios_title),getString(R.string.wifi_direct_continue_ios_message),
						getString(R.string.wifi_direct_continue_positive_button),getString(R.string.wifi_direct_continue_negative_button));
		dialog.show(getSupportFragmentManager(),"ContinueWithIosDialogFragment");
	}

	private void checkLighterDataType()
	{
		// Returns before any dialog or launch when no transfer managers are set.
		if (WifiDirectActivity.transferManagers == null)
		{
			return;
		}
		boolean heavyDataTypeFlag = false;
		boolean lightDataTypeFlag = false;
		// Sorts the selected classes: a light class whose type is not 3 sets the light flag, a
		// light class of type 3 counts as heavy and marks the special type, and a class that is
		// not light is heavy.
		for (final DataClassInfo dataClassInfo : WifiDirectActivity.dataClasses.values())
		{
			if (dataClassInfo.isSelected())
			{
				if (dataClassInfo.isLight())
				{
					if(dataClassInfo.getType()!= 3)
						lightDataTypeFlag = true;
					else
					{
						this.hasSpecialDataType = true;
						heavyDataTypeFlag = true;
					}
				}
				else
				{
					heavyDataTypeFlag = true;
				}
			}
		}
		log.debug("WifiDirectActivity", "checkLighterDataType: heavyDataTypeFlag? " + heavyDataTypeFlag + " .. lightDataTypeFlag? " + lightDataTypeFlag);
		
		// Outcomes: heavy plus light shows the dialog with isHeavy true; heavy only goes straight
		// on (contact prep if special, else the share screen); nothing heavy, including no
		// selection at all, shows the dialog with isHeavy false.
		if (heavyDataTypeFlag)
		{
			if (lightDataTypeFlag)
			{
				try
				{
					final Bundle dialogParams = new Bundle();
					dialogParams.putBoolean("isHeavy", true);
					final HotspotFailureDialog lighterDataForJioPhoneDialog = new HotspotFailureDialog();
					lighterDataForJioPhoneDialog.setArguments(dialogParams);
					// The dialog's buttons come back through onButtonPressed, where
					// confirm_sharing takes the same special-type choice as the heavy-only branch
					// below.
					lighterDataForJioPhoneDialog.show(this.getSupportFragmentManager(), "LighterDataForJioPhoneDialog");
				}
				catch (IllegalStateException e)
				{
				}
			}
			else
			{
				if(hasSpecialDataType)
					startBackgroundPrep();
				else
					this.launchFileShareScreen();
			}
		}
		else
		{
			try
			{
				final Bundle params = new Bundle();
				params.putBoolean("isHeavy", false);
				final HotspotFailureDialog lighterDataForJioPhoneDialog2 = new HotspotFailureDialog();
				lighterDataForJioPhoneDialog2.setArguments(params);
				lighterDataForJioPhoneDialog2.show(this.getSupportFragmentManager(), "LighterDataForJioPhoneDialog");
			}
			catch (IllegalStateException e2)
			{
			}
		}
	}

	private void clearViews()
	{
		// Called from onDestroy after super; stopAnimations null-checks both fields, so a late
		// call does nothing.
		if (this.receiverRipple != null)
		{
			this.receiverRipple = null;
		}
		if (this.sliderLayout != null)
		{
			this.sliderLayout = null;
		}
	}

	private void openSlider()
	{
		this.shareButtonLayout.setVisibility(View.VISIBLE);
		this.sliderLayout.setVisibility(View.VISIBLE);
		// Not clickable while lowered; the iOS button makes it clickable again when it slides the
		// panel up.
		this.sliderLayout.setClickable(false);
		final Animation slide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_animation);
		// fillAfter keeps the slider at the end position of the slide-down instead of jumping back
		// when the animation ends.
		slide.setFillAfter(true);
		this.sliderLayout.startAnimation(slide);
		log.debug("WifiDirectActivity", "closeSlider");
	}

	private void needsDefaultAppPrompt(int totalContactsCount)
	{
		// Runs on the UI thread after the background contact count, so the wait dialog is closed
		// before either branch.
		dismissWaitDialog();
		if (discoveryEnabled)
		{
			// Same hand-off as launchFileShareScreen, but it clears discoveryEnabled and passes
			// the contact count to the next screen.
			SharingState.setTransferActive(true);
			peerType = 3;
			stopReplicationService();
			discoveryEnabled = false;
			final Intent intent = new Intent(WifiDirectActivity.this, JioSnwFileShareActivity.class);
			intent.putExtra("total_contacts_count",totalContactsCount);
			startActivity(intent);
		}
		else
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(WifiDirectActivity.this,R.string.creating_hotspot_wait,Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	private void reopenSlider()
	{
		// Reached from the positive answer of the continue-with-iOS dialog.
		this.openSlider();
	}

	private void launchFileShareScreen()
	{
		// Allowed when discovery is on or an iPhone group exists; peerType 3 tells onResume, on
		// return, to clear the peer grid and restart the transfer flow.
		if(discoveryEnabled || peerType == 2)
		{
			SharingState.setTransferActive(true);
			peerType = 3;
			// The replication service is stopped before the file share screen starts, so when the
			// user comes back startTransferFlow starts it again.
			this.stopReplicationService();
			this.startActivity(new Intent(WifiDirectActivity.this, JioSnwFileShareActivity.class));
		}
		else
		{
			Toast.makeText(WifiDirectActivity.this,R.string.creating_hotspot_wait,Toast.LENGTH_SHORT).show();
		}
	}


	private void gotoThirdPartyWiFi()
	{
		log.debug("WifiDirectActivity", "gotoThirdPartyWiFiActivity");
		final Intent intent = new Intent(WifiDirectActivity.this, ThirdPartyWiFiActivity.class);
		// The current intent is attached as the return target so the next screen can come back
		// here with the same extras.
		Bundle extras = getIntentExtras();
		if ( extras == null )
		{
			extras = new Bundle();
		}
		extras.putParcelable("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
		intent.putExtras(extras);
		log.debug("WifiDirectActivity", "gotoThirdPartyWiFiActivity: use Third Party WiFI");
		startNextActivity(intent, true);
	}

	private void gotoUsbActivity()
	{
		log.debug("WifiDirectActivity", "gotoUsbActivity");
		final Intent usbIntent = new Intent(WifiDirectActivity.this, UsbActivity.class);
		Bundle extras = getIntentExtras();
		if ( extras == null )
		{
			extras = new Bundle();
		}
		extras.putParcelable("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
		usbIntent.putExtras(extras);
		log.debug("WifiDirectActivity", "gotoUsbActivity: use OTG to transfer");
		startNextActivity(usbIntent, true);
		// The analytics labels are chosen by transferType after the next activity has been
		// started.
		final int submenu = (this.transferType == 0) ? R.array.otg_menu_sender : R.array.otg_menu_receiver;
		this.eventSender.sendEvents(this.getResources().getStringArray(submenu), this.getApplicationContext());
	}

	/**
	 * Hide the first-time label
	 */
	private void hideFirstTimeToolTip()
	{
		log.debug("WifiDirectActivity","hideFirstTimeToolTip: mWifiInfo is visible? "+ (this.wifiInfoText.getVisibility() == View.VISIBLE));
		if (this.wifiInfoText.getVisibility() == View.VISIBLE)
		{
			this.wifiInfoText.setVisibility(View.GONE);
		}
	}

	private void hideP2pEnabling()
	{
		// INVISIBLE rather than GONE keeps the layout space, and matches the state the scheduled
		// tooltip runnable waits for.
		this.wifiInfoText.setVisibility(View.INVISIBLE);
		log.error("WifiDirectActivity", "hideP2pEnabling: mWifiInfo is visible? "+ (this.wifiInfoText.getVisibility() == View.VISIBLE));
	}

	private void incrementPasswordColourIndex()
	{
		++this.passwordColourIndex;
		// With three colours the index runs 0, 1, 2 and then wraps to 0.
		if (this.passwordColourIndex >= this.passwordColours.length)
		{
			this.passwordColourIndex = 0;
		}
		log.debug("WifiDirectActivity", "incrementPasswordColourIndex: mPasswordColourIndex " + this.passwordColourIndex);
	}

	private void initDeviceList()
	{
		log.info("WifiDirectActivity", "initDeviceList: ");
		// Starts empty; updateDeviceList fills it from each peer-list message. The grid lookup is
		// null-checked, and the adapter is created in either case.
		this.deviceAdapter = new DeviceListAdapter(this, new ArrayList<PeerDevice>());
		final GridView peerListView = (GridView) this.findViewById(android.R.id.list);
		if (peerListView != null)
		{
			peerListView.setAdapter(this.deviceAdapter);
		}
	}

	private void initViews()
	{
		// The layout has to be set before any findViewById below; the button setup runs before the
		// layout branch, and the branch binds either the ripple or the scanner line.
		this.setContentView(R.layout.activity_wifi_direct);
		this.shareButtonLayout = (LinearLayout) findViewById(R.id.share_jiophone_buttonBG);
		this.wifiInfoText = (TextView) this.findViewById(R.id.wifi_info_space);
		this.sliderLayout = (LinearLayout) findViewById(R.id.sliderLayout);
		// The typeface manager returns the views as TextViews with the regular typeface applied.
		this.statusText = this.typefaceManager.toTextView(this.findViewById(R.id.status_text), TextFormatter.notoSansRegularTypeface);
		this.deviceConnectedText = this.typefaceManager.toTextView(this.findViewById(R.id.device_connected), TextFormatter.notoSansRegularTypeface);
		setupCloseIcon();
		this.setupIosButton();
		this.setupJioPhoneButton();
		if (this.transferType == 1)
		{
			initReceiverLayout();
		}
		else
		{
			initSenderLayout();
		}
	}

	private void initReceiverLayout()
	{
		final RelativeLayout senderLayout = (RelativeLayout) findViewById(R.id.senderLayout);
		senderLayout.setVisibility(View.GONE);
		// Only the receiver layout binds the ripple and the device name view; on the sender layout
		// both stay null, which showDeviceLabel and stopAnimations allow for.
		this.receiverRipple = (CustomRippleEffect) this.findViewById(R.id.receiverLayout);
		receiverRipple.setVisibility(View.VISIBLE);
		deviceConnectedText.setText(R.string.file_receive_note_with_android);
		deviceConnectedText.setTextColor(Color.parseColor("#3E4182"));
		// show the default avatar for this device
		final ImageView profileIcon = (ImageView) this.findViewById(R.id.profile_icon);
		this.setDrawableOnView(profileIcon, R.drawable.ic_profile_mobile_icon_01, R.id.profile_icon);
		// The avatar colour is picked from the palette with the icon index the local device
		// resolves.
		int iconIndex = JioReplicationEngine.getLocalDevice().resolveIconIndex(false);
		this.setAvatarColor(profileIcon, ColorPalette.COLORS[iconIndex]);
		this.deviceNameText = (TextView) WifiDirectActivity.this.findViewById(R.id.device_name);
		final TextView iosLabel = (TextView)WifiDirectActivity.this.findViewById(R.id.action_label);
		iosLabel.setText(WifiDirectActivity.this.getString(R.string.button_recevie_files_iphone));
	}

	private void initSenderLayout()
	{
		final RelativeLayout senderLayout = (RelativeLayout) findViewById(R.id.senderLayout);
		senderLayout.setVisibility(View.VISIBLE);
		// Starts INVISIBLE; animateUiForSender shows it when scanning begins.
		scannerLine = (ImageView) this.findViewById(R.id.scanner_line);
		scannerLine.setVisibility(View.INVISIBLE);
		deviceConnectedText.setText(R.string.file_send_note_with_android);
		deviceConnectedText.setTextColor(Color.parseColor("#ffffff"));
		this.initDeviceList();
	}

	@Override
	protected void clearListeners()
	{
		log.error("WifiDirectActivity", "clearListeners: mWifiDirectConnectionHandler " + this.connectionHandler);
		// Unsets the same handler that addListeners registered, so the client stops routing
		// messages to this activity.
		JioReplicationClient.getInstance().unsetUiHandler(this.connectionHandler);
	}

	@Override
	protected void handleNetworkConnectionChange()
	{
		// Network changes are only logged here; this screen relies on the replication client's
		// messages instead.
		log.error("WifiDirectActivity", "handleNetworkConnectionChange ignored");
	}

	protected void addListeners()
	{
		log.error("WifiDirectActivity", "addListeners: mWifiDirectConnectionHandler " + this.connectionHandler);
		// Called from onCreate after initViews, so every view the handler's messages update
		// already exists.
		JioReplicationClient.getInstance().setUiHandler(this.connectionHandler);
	}

	protected void checkPermissions()
	{
		// Runtime permission requests apply only from Marshmallow on; earlier versions return
		// without loading anything, and handleIncomingIntent calls loadSharedFiles itself in that
		// case.
		if(!isAtLeastMarshmallow())
			return;
		criticalPermissions = new ArrayList<>();
		ArrayList<String> makePermissions = new ArrayList<>();
		if(Build.VERSION.SDK_INT >= 16)
		{
			makePermissions.add("android.permission.READ_EXTERNAL_STORAGE");
			makePermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
		}
		// getPermissionsRequired filters the list; an empty result means both storage permissions
		// are held and the files load at once.
		String[] permissions = getPermissionsRequired(makePermissions);
		if(permissions.length > 0)
		{
			log.info("WifiDirectActivity", "checkPermissions: we require " + permissions.length + " permissions");
			// Request code 100 is the one onRequestPermissionsResult checks before loading the
			// shared files.
			requestPermissions(permissions,100);
		}
		else
		{
			loadSharedFiles();
		}
	}

	protected void loadSharedFiles()
	{
		this.eventSender.sendEvents(this.getResources().getStringArray(R.array.share_via_jioswitch), this.getApplicationContext());
		ArrayList<Uri> uris = new ArrayList<Uri>();
		final Intent intent = this.getIntent();
		final String action = intent.getAction();
		// SEND carries one stream URI and SEND_MULTIPLE a list; for any other action the list
		// stays empty.
		if (action.equals("android.intent.action.SEND"))
		{
			final Uri uri = intent.<Uri>getParcelableExtra("android.intent.extra.STREAM");
			uris.add(uri);
		}
		else if (action.equals("android.intent.action.SEND_MULTIPLE"))
		{
			uris = intent.<Uri>getParcelableArrayListExtra("android.intent.extra.STREAM");
		}
		// The session is started with -1 and "unknown" before the loader is created; the loader
		// reports back through the SharedFileLoaderListener callbacks.
		this.startTransferSession(this.transferType, -1L, "unknown");
		new SharedFileLoader(uris, this);
	}

	public boolean checkOtgSupported()
	{
		boolean otgSupported = true;
		// The mode bits are tested against the role: bit 0x2 for transferType 0 and bit 0x1
		// otherwise. With modes 3 both roles are supported; with modes 1 only transferType 1 is.
		final int usbModes = UsbService.getUsbModes(this.getPackageManager());
		int otgStatusDisplay;
		if (this.transferType == 0)
		{
			otgSupported = ((usbModes & 0x2) == 0x2);
			if (otgSupported)
			{
				otgStatusDisplay = R.array.otg_accessory_supported;
			}
			else
			{
				otgStatusDisplay = R.array.otg_accessory_not_supported;
			}
		}
		else
		{
			otgSupported = ((usbModes & 0x1) == 0x1);
			if (otgSupported)
			{
				otgStatusDisplay = R.array.otg_host_supported;
			}
			else
			{
				otgStatusDisplay = R.array.otg_host_not_supported;
			}
		}
		this.eventSender.sendEvents(this.getResources().getStringArray(otgStatusDisplay), this.getApplicationContext());
		return otgSupported;
	}

	protected void updateProfileName()
	{
		final PeerDevice localDevice = JioReplicationEngine.getLocalDevice();
		String profileName = localDevice.getCombinedName();
		int i = localDevice.resolveIconIndex(false);
		this.setAvatarIcon(i);
		// An empty stored name falls back to the device's combined name. Either name is cut to its
		// first 20 characters, so a 25-character name keeps characters 0 to 19, and the result is
		// stored back so later calls reuse it.
		final String storedName = JioSwitchApplication.getStringPreference("StoreProfileName", "");
		if (storedName.isEmpty())
		{
			if (profileName.length() > 20)
			{
				profileName = profileName.substring(0, 20);
			}
		}
		else if (storedName.length() > 20)
		{
			profileName = storedName.substring(0, 20);
		}
		else
		{
			profileName = storedName;
		}
		JioSwitchApplication.recordStringPreference("StoreProfileName", profileName);
		localDevice.setProfileName(profileName);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode -1 is RESULT_OK. For request 1001 an OK result starts the replication service
		// and any other result shows the location error dialog, whose only action exits.
		if (resultCode == -1)
		{
			if (requestCode == 1001)
			{
				this.startReplicationService();
			}
		}
		else if (requestCode == 1001)
		{
			this.showLocationError();
		}
	}

	@Override
	public void onBackPressed()
	{
		log.error("WifiDirectActivity", "onBackPressed");
		// Set before the service is stopped and the activity finishes; the analytics event is sent
		// after finish() has been called.
		WifiDirectActivity.exitRequested = true;
		this.stopReplicationService();
		this.finish();
		this.eventSender.sendEvents(this.getResources().getStringArray((this.transferType == 0) ? R.array.ss_back_button : R.array.rs_back_button), this.getApplicationContext());
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		log.debug("WifiDirectActivity", "onCreate(" + savedInstanceState + ")");
		// Views first, then the client handler, then the notification that points back to this
		// class with the same extras, then the service start.
		this.initViews();
		this.addListeners();
		final Class<?> launchBack = WifiDirectActivity.class;
		final Bundle params = getIntentExtras();
		final int appId = 2;
		this.initTransferNotification(launchBack, params, appId);
		// On Android Q and later the service starts only after GpsUtils reports location on; if it
		// stays off, nothing starts from here.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			GpsUtils gpsUtils = new GpsUtils(this);
			gpsUtils.enableLocation(new GpsUtils.GpsStateListener() {
				@Override
				public void onResult(boolean gpsON) {
					if(gpsON)
						startReplicationService();
				}
			});
		}
		else
			startReplicationService();
		final Intent incomingIntent = this.getIntent();
		// A share intent is handled as a fresh send; otherwise the extras may carry a card to
		// resume, and onDeviceSelected later checks it.
		if (this.isShareIntent(incomingIntent))
		{
			this.handleIncomingIntent(incomingIntent);
		}
		else if(params != null)
		{
			isResumingCard = params.getBoolean("cardStatus");
			transferCard = params.getParcelable("card_details");
		}
		// RESULT_OK is set as this activity's result from the start.
		this.setResult(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		this.getMenuInflater().inflate(R.menu.main, menu);
		final boolean otgEnabled = this.checkOtgSupported();
		// The OTG item appears only when the hardware supports the current role and the build is a
		// retail build; addOtgMenuItem also hides it for an iPhone peer.
		if (otgEnabled && JioSwitchApplication.isRetailBuild())
		{
			this.addOtgMenuItem(menu);
		}
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		log.debug("WifiDirectActivity", "onDestroy");
		// The view references are cleared before the handler is unregistered.
		this.clearViews();
		this.clearListeners();
		log.debug("WifiDirectActivity", "onDestroy: DONE");
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		int id = item.getItemId();
		switch(id)
		{
			case R.id.action_otg:
				gotoUsbActivity();
				return true;

			case R.id.action_tpt_wifi:
				gotoThirdPartyWiFi();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Animations stop on pause; onResume starts them again when discovery is on or peerType is
		// 2.
		this.stopAnimations();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		if(requestCode == 100)
		{
			// Starts false for an empty result array, which happens when the request is
			// interrupted, so files load only when every returned storage permission is granted.
			boolean storageGranted = permissions.length > 0;
			for(int i = 0; i < permissions.length; i++)
			{
				final String permission = permissions[i];
				final int result = grantResults[i];
				switch (permission)
				{
					case "android.permission.READ_EXTERNAL_STORAGE":
					case "android.permission.WRITE_EXTERNAL_STORAGE":
						if (result != PackageManager.PERMISSION_GRANTED)
						{
							storageGranted = false;
						}
						// Called for each storage permission, so each denied one shows its own
						// retry message and critical-permission entry.
						this.enforceReadExternalStorage(result);
						break;
				}
			}
			if (storageGranted)
			{
				this.loadSharedFiles();
			}
		}
		log.info("WifiDirectActivity", "onRequestPermissionsResult: permissions: " + Arrays.toString(permissions));
		log.info("WifiDirectActivity", "onRequestPermissionsResult: grantResults: " + Arrays.toString(grantResults));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		log.debug("WifiDirectActivity",
				"onResume(): JioReplicationClient.getInstance().isBound()= " + JioReplicationClient.getInstance().isEngineBound() + " , mDiscoveryEnabled: "
						+ this.discoveryEnabled);
		this.updateActionBarTitle();
		// peerType 3 means the user came back from the file share screen, whose hand-off stopped
		// the service; the grid is emptied and the flow restarted.
		if (this.peerType == 3)
		{
			this.updateDeviceList(null);
			this.startTransferFlow();
		}
		else if (this.discoveryEnabled || peerType == 2)
		{
			this.startAnimations();
		}
	}

	private void showWifiDirectError(final Bundle errorData)
	{
		// Only error code 90 is acted on, and only while the activity is visible; other codes are
		// dropped without a log line.
		if (errorData.getInt("ERROR CODE") == 90)
		{
			log.error("WifiDirectActivity", "onWifiDirectError: ERROR_WIFI_NOT_ENABLED");
			if (isVisible)
			{
				final Bundle bundle = new Bundle();
				bundle.putString("title", getResources().getString(R.string.wifi_disabled_title));
				bundle.putString("message", getResources().getString(R.string.wifi_disabled_message));
				final AlertDialogFragment fragment = new AlertDialogFragment();
				fragment.setArguments(bundle);
				fragment.show(this.getSupportFragmentManager(), "AlertDialogFragment");
			}
			else
			{
				log.error("WifiDirectActivity", "onWifiDirectError: error not shown to user");
			}
		}
	}

	private boolean isShareIntent(final Intent intent)
	{
		final String action = intent.getAction();
		final String type = intent.getType();
		// A share intent needs both a SEND or SEND_MULTIPLE action and a MIME type; an intent
		// without a type is treated as a normal launch.
		return action != null && (action.equals("android.intent.action.SEND") || action.equals("android.intent.action.SEND_MULTIPLE")) && type != null;
	}

	private void updateDiscoveryState(final Bundle params)
	{
		log.debug("WifiDirectActivity", "updateDiscoveryState: JioWebShareManager.isTransferredWithJioPhone? "
				+ SharingState.isTransferActive());
		// A missing key counts as disabled. When disabled, animations stop only when transferType
		// is 0, so the receiver keeps its current ripple state.
		this.discoveryEnabled = params.getBoolean("DISCOVERY STATE", false);
		log.debug("WifiDirectActivity", "updateDiscoveryState: mDiscoveryEnabled? " + this.discoveryEnabled);
		if (this.discoveryEnabled)
		{
			this.startAnimations();
		}
		else if (this.transferType == 0)
		{
			this.stopAnimations();
		}
	}

	private void enforceReadExternalStorage(int result)
	{
		if(result != PackageManager.PERMISSION_GRANTED)
		{
			// The first listener calls enforceCriticalPermissions and the second runs
			// checkPermissions again, which requests the permissions again.
			this.showMessageWithRetry(this.getString(R.string.read_write_external_storage), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					WifiDirectActivity.this.enforceCriticalPermissions();
				}
			}, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					WifiDirectActivity.this.checkPermissions();
				}
			});
			log.error("WifiDirectActivity", "enforceReadExternalStorage: CANNOT START LOGGING");
			addCriticalPermission(R.string.permission_reading_writing_files);
		}
	}

	public void onThisDeviceUpdated(final Bundle deviceData)
	{
		String deviceLabel;
		// Only a bundle with a wifiDirectId updates the local device; any other bundle, or none,
		// gives a null label and hides the name.
		if (deviceData != null && deviceData.containsKey("wifiDirectId"))
		{
			final String wifiDirectName = deviceData.getString("wifiDirectName");
			final String wifiDirectId = deviceData.getString("wifiDirectId");
			final boolean isGroupOwner = deviceData.getBoolean("wifiDirectGroupOwner", false);
			final PeerDevice localDevice = JioReplicationEngine.getLocalDevice();
			localDevice.setWifiDirectName(wifiDirectName);
			localDevice.setWifiDirectId(wifiDirectId);
			localDevice.setWifiDirectGroupOwner(isGroupOwner);
			deviceLabel = localDevice.getDisplayTitle();
		}
		else
		{
			deviceLabel = null;
		}
		log.debug("WifiDirectActivity", "onThisDeviceUpdated: deviceLabel " + deviceLabel);
		this.showDeviceLabel(deviceLabel);
	}

	// voice prompts for the reason a wifi direct connection failed
	void sendConnectionFailureEvents(final int status)
	{
		// Each failure status from 5 to 8 picks a sender or receiver string array by transferType;
		// other statuses send nothing.
		switch (status)
		{
			case 5:
				this.eventSender.sendEvents(this.getResources().getStringArray((this.transferType == 0)
						? R.array.sender_wifi_direct_failed : R.array.receiver_wifi_direct_failed), this.getApplicationContext());
				break;
			case 6:
				this.eventSender.sendEvents(this.getResources().getStringArray((this.transferType == 0)
						? R.array.sender_wifi_direct_failed_peer_dropped : R.array.receiver_wifi_direct_failed_peer_dropped), this.getApplicationContext());
				break;
			case 7:
				this.eventSender.sendEvents(this.getResources().getStringArray((this.transferType == 0)
						? R.array.sender_wifi_direct_failed_reconnect : R.array.receiver_wifi_direct_failed_reconnect), this.getApplicationContext());
				break;
			case 8:
				this.eventSender.sendEvents(this.getResources().getStringArray((this.transferType == 0)
						? R.array.sender_wifi_direct_failed_timeout : R.array.receiver_wifi_direct_failed_timeout), this.getApplicationContext());
				break;
		}
	}

	@Override
	public void onStorageStateChanged(boolean accessible)
	{
		// The storage accessibility flag is passed straight to initTransferState.
		initTransferState(accessible);
	}

	private void showDeviceLabel(final String deviceLabel)
	{
		log.error("WifiDirectActivity", "showDeviceLabel: local device .. " + JioReplicationEngine.getLocalDevice());
		// Null on the sender layout, so the label is shown only on the receiver layout.
		if (this.deviceNameText != null)
		{
			if (deviceLabel != null)
			{
				this.deviceNameText.setVisibility(View.VISIBLE);
				this.deviceNameText.setText(deviceLabel);
			}
			else
			{
				this.deviceNameText.setVisibility(View.GONE);
			}
		}
	}

	protected void handleIncomingIntent(final Intent incomingIntent)
	{
		final String action = incomingIntent.getAction();
		// Each hash case is confirmed with equals, so only the two share actions set an event and
		// any other action, colliding or not, leaves it at -1.
		final int hashCode = action.hashCode();
		int event = -1;
		switch (hashCode)
		{
			case -1173264947:
			{
				if (action.equals("android.intent.action.SEND"))
				{
					event = 0;
					break;
				}
				break;
			}
			case -58484670:
			{
				if (action.equals("android.intent.action.SEND_MULTIPLE"))
				{
					event = 1;
					break;
				}
				break;
			}
		}
		switch (event)
		{
			case 0:
			case 1:
			{
				// Both share actions reset to the sender state and then load the files, after the
				// permission check on Marshmallow and later.
				resetTransferState();
				if(isAtLeastMarshmallow())
				{
					checkPermissions();
				}
				else
				{
					loadSharedFiles();
				}
				break;
			}
		}
	}

	protected void updateAccessPointDetails(final String ssid, final String password)
	{
		log.debug("WifiDirectActivity", "updateAccessPointDetails: new ssid " + ssid);
		log.debug("WifiDirectActivity", "updateAccessPointDetails: new password set? " + (password != null));
		if (ssid != null && password != null)
		{
			// The format string receives the SSID and then the password.
			final String statusDisplay = this.getString(R.string.enabled_wifi_direct_access_point, new Object[] { ssid, password });
			final CharSequence chars = this.statusText.getText();
			if (chars != null)
			{
				final String currentLabel = chars.toString();
				log.debug("WifiDirectActivity", "updateAccessPointDetails: currentLabel length " + currentLabel.length());
				// The colour advances only when the current text is neither the wait text nor
				// already shows this SSID and password, so a repeated message keeps the colour and
				// a changed password gets the next one.
				final boolean hasDefaultText = currentLabel.equals(this.getString(R.string.creating_hotspot_wait_text));
				final boolean hasNewPassword = currentLabel.contains(ssid) && currentLabel.contains(password);
				if (!hasDefaultText && !hasNewPassword)
				{
					this.incrementPasswordColourIndex();
				}
			}
			log.debug("WifiDirectActivity", "updateAccessPointDetails: mPasswordColourIndex " + this.passwordColourIndex);
			// Spans are applied with the current colour to the formatted credential text, at a
			// 1.25 size factor.
			final Spannable styledText = this.typefaceManager.applyFormatSpans(statusDisplay, this.passwordColours[this.passwordColourIndex], 1, 1.25f);
			this.statusText.setText(styledText);
			// For an iPhone group the note under the avatar also names the SSID and the animations
			// start, since the credentials mean the group is ready.
			if( peerType == 2 )
			{
				final String subText = getString(R.string.file_share_note_with_iphone, new Object[]{ssid});
				final Spannable styledText2 = this.typefaceManager.applyFormatSpans(subText,
						(transferType == 0) ? TextFormatter.whiteColor : TextFormatter.hotspotEnableTextColor, 1, 1.1f);
				this.deviceConnectedText.setText(styledText2);
				startAnimations();
			}
		}
		else
		{
			// Missing SSID or password, including the explicit nulls from startTransferFlow, shows
			// the wait text instead.
			statusText.setText(getResources().getString(R.string.creating_hotspot_wait_text));
		}

	}

	void addOtgMenuItem(final Menu menu)
	{
		// An iPhone peer (peerType 2) never gets the OTG item; otherwise its title follows the
		// role and it is made visible.
		if (this.peerType == 2)
		{
			log.error("WifiDirectActivity", "addOTGButton: iPhone so don't show the OTG option");
		}
		else
		{
			final MenuItem item = menu.findItem(R.id.action_otg);
			log.error("WifiDirectActivity", "addOTGMenuItem: menuItem = " + item);
			if (item != null)
			{
				final boolean isSender = this.transferType == 0;
				item.setTitle(isSender ? R.string.menu_option_otg_send : R.string.menu_option_otg_receive);
				item.setVisible(true);
			}
		}
	}

	private void showTransferScreen(final String connectedPeer, final long delay)
	{
		log.debug("WifiDirectActivity", "showTransferScreen(" + connectedPeer + "," + delay + ") mTransferType=" + this.transferType);
		// transferType 1 opens the receiver merge screen and 0 the sender prepare screen; any
		// other value opens nothing.
		if (this.transferType == 1)
		{
			this.launchTransferScreen(ReceiverListMergeClassesActivity.class, connectedPeer, delay);
		}
		else if (this.transferType == 0)
		{
			this.launchTransferScreen(SenderTransferPrepareActivity.class, connectedPeer, delay);
		}
	}

	@Override
	public void showSenderListMergeScreen(final boolean show)
	{
		// false does nothing. true shows the toast and opens the sender merge screen with the
		// transfer type, the peer type and this intent as the return target.
		if (show)
		{
			log.info("WifiDirectActivity", "showSenderListMergeScreen");
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(WifiDirectActivity.this, "Possibly Unsupported File", 1).show();
				}
			});
			final Intent nextScreen = new Intent(WifiDirectActivity.this, SenderListMergeClassesActivity.class);
			nextScreen.putExtra("com.zenlerio.jio.jioswitch.transfer_type", this.transferType);
			nextScreen.putExtra("com.zenlerio.jio.jioswitch.peer_type", this.peerType);
			nextScreen.putExtra("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
			startNextActivity(nextScreen, true);
		}
	}

	private void launchTransferScreen(final Class<?> nextActivity, final String peerId, final long delay)
	{
		log.debug("WifiDirectActivity", "launchTransferScreen: peerId=" + peerId + ", mPeerType=" + this.peerType + ", delay=" + delay);

		// The launch extras are reused and extended with the peer type, target peer id,
		// third-party Wi-Fi flag and return intent; the transfer type goes on the intent itself.
		Bundle intentExtras = getIntentExtras();
		if ( intentExtras == null )
		{
			intentExtras = new Bundle();
		}
		intentExtras.putInt("com.zenlerio.jio.jioswitch.peer_type", this.peerType);
		intentExtras.putString("com.zenlerio.jio.jioswitch.target_device_id", peerId);
		intentExtras.putBoolean("com.zenlerio.jio.jioswitch.is_using_third_party_wifi", this.isAppLaunchPending);
		intentExtras.putParcelable("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());

		final Intent nextScreen = new Intent(this, nextActivity);
		nextScreen.putExtra("com.zenlerio.jio.jioswitch.transfer_type", transferType);
		nextScreen.putExtras(intentExtras);
		log.debug("WifiDirectActivity", "launchTransferScreen " + nextActivity);
		// The start is delayed by the given milliseconds, 1000 when called from
		// onConfirmedConnection.
		startNextActivityDelayed(nextScreen, true, delay);
	}

	private boolean isValidPeerForResume(PeerDevice peerDevice)
	{
		log.debug("WifiDirectActivity","isValidPeerForResume: peerDevice reference "+peerDevice.getDeviceAddress()+", mTransferCard id"+transferCard.getId());
		// The result of CardManager's check for this device address and card id decides whether
		// the peer may resume the card.
		return CardManager.peekInstance().logTransferData(peerDevice.getDeviceAddress(),transferCard.getId());
	}

	@Override
	public void onButtonPressed(Button sender)
	{
		// Tags are string resource ids, so each case matches the label the dialog button was
		// given.
		final int tag = this.getButtonTag(sender);
		log.debug("WifiDirectActivity", "onButtonPressed: sender " + sender + " tag " + tag);
		switch (tag)
		{
			case R.string.button_cancel:
			case R.string.button_ok:
			case R.string.cannot_share:
			case R.string.exit_confirm_no:
				log.debug("WifiDirectActivity", "onButtonPressed: do nothing just close the dialog");
				break;

			case R.string.confirm_sharing:
				log.debug("WifiDirectActivity", "onButtonPressed: sharing confirmed");
				// Same choice as the heavy-only branch of checkLighterDataType: a special data
				// type needs the contact count first.
				if(hasSpecialDataType)
					startBackgroundPrep();
				else
					launchFileShareScreen();
				break;

			case R.string.connection_failure_button:
				log.debug("WifiDirectActivity", "onButtonPressed.connection_failure_button");
				this.updateDeviceList(null);
				// The retry empties the peer grid and restarts the service in the usual mode, 3
				// for transferType 1 and 1 otherwise.
				int operationMode = (this.transferType == 1) ? 3 : 1;
				JioReplicationClient.getInstance().startWifiDirectService(operationMode);
				break;

			case R.string.exit_activity:
				finish();
				break;

			case R.string.dialog_connection_loss_ok_button:
				log.debug("WifiDirectActivity", "onButtonPressed.connection_loss_ok_button");
				gotoThirdPartyWiFi();
				break;

			default:
				// let the parent deal with it
				super.onButtonPressed(sender);
				break;
		}
	}

	@Override
	public void onNegativeClick(DialogFragment dialog)
	{
		final String dialogTag = dialog.getTag();
		if(dialogTag != null)
		{
			if(dialogTag.equals("ContinueWithIosDialogFragment"))
				startTransferFlow();
		}
		dialog.dismiss();
	}

	@Override
	public void onPositiveClick(DialogFragment dialog)
	{
		final String dialogTag = dialog.getTag();
		if(dialogTag != null)
		{
			if(dialogTag.equals("ContinueWithIosDialogFragment"))
				reopenSlider();
		}
		dialog.dismiss();
	}

	@Override
	protected void updatePeerConnectionStatus(final Bundle bundle)
	{
		// A missing status reads as -1 and goes to the unknown branch.
		final int status = bundle.getInt("CONNECTION STATUS", -1);
		switch (status)
		{
			case 1:
				log.info("WifiDirectActivity", "updatePeerConnectionStatus: DEVICES CONNECTING");
				// Only the sender (transferType 0) shows the wait screen while devices connect.
				if (this.transferType == 0)
				{
					this.showPleaseWaitScreen(true, 0L);
				}
				break;
			case 2:
				log.info("WifiDirectActivity", "updatePeerConnectionStatus: KEYS EXCHANGED");
				break;
			case 3:
				log.info("WifiDirectActivity", "updatePeerConnectionStatus: DEVICES CONNECTED");
				this.stopAnimations();
				this.showPleaseWaitScreen(false, 0L);
				break;
			case 4:
				log.info("WifiDirectActivity", "updatePeerConnectionStatus: NOT CONNECTED");
				if (this.discoveryEnabled)
				{
					this.startAnimations();
				}
				this.showPleaseWaitScreen(false, 0L);
				break;
			case 5:
			case 6:
			case 7:
			case 8:
				// Statuses 5 to 8 share the failure UI and then send their own event; scanning
				// resumes only if discovery is still on.
				log.error("WifiDirectActivity", "updatePeerConnectionStatus: CONNECTION FAILED");
				this.updateUIForConnectionFailure();
				this.sendConnectionFailureEvents(status);
				log.error("WifiDirectActivity", "updatePeerConnectionStatus: mDiscoveryEnabled? " + this.discoveryEnabled);
				if (this.discoveryEnabled)
				{
					this.startAnimations();
				}
				this.showPleaseWaitScreen(false, 0L);
				break;
			default:
				log.error("WifiDirectActivity", "updatePeerConnectionStatus: STATUS UNKNOWN " + status);
				break;
		}
	}

	@Override
	public void updateTransferProgress(final int itemType, final int itemCount, final long progress)
	{
		// The data class is set up first, then the expected item count is logged for that type.
		this.initDataClass(itemType, itemCount, progress);
		this.logTransferItemExpected(itemType, itemCount);
	}

	private void updateDeviceList(final Bundle deviceData)
	{
		log.debug("WifiDirectActivity", "updateDeviceList: " + deviceData);
		// The adapter exists only on the sender layout, so peer lists on the receiver layout are
		// ignored.
		if (this.deviceAdapter == null)
		{
			return;
		}
		// The list is always cleared, so a null bundle, as passed by onResume and the failure
		// retry, just empties the grid.
		this.deviceAdapter.clear();
		if (deviceData != null)
		{
			final ArrayList<PeerDevice> peers = deviceData.getParcelableArrayList("PEER LIST");
			if (peers != null && !peers.isEmpty())
			{
				this.deviceAdapter.addAll(peers);
				final boolean allNameResolved = deviceData.getBoolean("ALL NAMES RESOLVED");
				if (allNameResolved)
				{
					this.hideFirstTimeToolTip();
				}
				else
				{
					// A GONE text is moved to INVISIBLE so that the scheduled display runnable,
					// which needs INVISIBLE, can show the pairing tip.
					if (this.wifiInfoText.getVisibility() == View.GONE)
					{
						this.wifiInfoText.setVisibility(View.INVISIBLE);
					}
					this.scheduleFirstTimeToolTip();
				}
			}
		}
		this.deviceAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDeviceSelected(PeerDevice peerDevice)
	{
		this.eventSender.sendEvents(this.getResources().getStringArray(peerDevice.isAndroid() ? R.array.ss_android_button : R.array.ss_ios_button), this.getApplicationContext());
		// While resuming a card, a peer that fails the card check only gets the dialog and no
		// connection attempt.
		if(isResumingCard && !isValidPeerForResume(peerDevice))
		{
			log.info("WifiDirectActivity", "onDeviceSelected: invalid receiver " +peerDevice);
			showInvalidResumeDialog();
		}
		else
		{
			connectionPending.set(true);
			JioReplicationClient.getInstance().connectWithDevice(peerDevice);
		}
	}

	@Override
	protected void onConfirmedConnection(final Bundle bundle)
	{
		this.connectionPending.set(false);
		final PeerDevice peerDevice = getPeerDevice(bundle);
		log.info("WifiDirectActivity", "receivedConfirmedConnection: peerDevice " + peerDevice);
		// Without a peer in the bundle nothing else runs, though the pending flag has already been
		// cleared.
		if (peerDevice == null)
		{
			log.error("WifiDirectActivity", "receivedConfirmedConnection: no confirmed peer - can't do anything");
			return;
		}
		this.eventSender.sendEvents(this.getResources().getStringArray((this.isAppLaunchPending) ? R.array.transfer_mode_other_wifi : R.array.transfer_mode_wifi_direct),
				this.getApplicationContext());
		JioClassDefinitions transferDefinition = JioClassDefinitions.getInstance();
		// Definitions are created on demand, so the remote device can always be set before the
		// transfer screen opens.
		if (transferDefinition == null)
		{
			log.debug("WifiDirectActivity", "receivedConfirmedConnection: need to create a new instance of JioClassDefinitions");
			transferDefinition = JioClassDefinitions.newInstance();
		}
		transferDefinition.setRemoteDevice(peerDevice);
		// The screen opens after a one-second delay, using the peer id as the target.
		this.showTransferScreen(peerDevice.getPeerId(), 1000L);
		JioSwitchApplication.stopKeywordSearchService();
		logPeerDevice(peerDevice);
		log.debug("WifiDirectActivity", "receivedConfirmedConnection: DONE");
	}

	@Override
	protected Fragment createContentFragment()
	{
		return null;
	}

	@Override
	public void onActiveChanged(final boolean isActive)
	{
	}

	private static class UiHandler extends Handler
	{
		/**
		 * Holding the activity weakly lets it be collected while messages are still queued; such
		 * messages are dropped by the null check below.
		 */
		private final WeakReference<WifiDirectActivity> activityRef;

		UiHandler(final WifiDirectActivity activity)
		{
			this.activityRef = new WeakReference<WifiDirectActivity>(activity);
		}

		@Override
		public void handleMessage(final Message message)
		{
			final WifiDirectActivity activity = this.activityRef.get();
			if (activity == null)
			{
				return;
			}
			// Each message code maps to one handler method and passes the message data bundle;
			// unknown codes are only logged.
			switch (message.what)
			{
				case 22:
				{
					activity.updatePeerConnectionStatus(message.getData());
					break;
				}
				case 26:
				{
					activity.onThisDeviceUpdated(message.getData());
					break;
				}
				case 27:
				{
					activity.updateDeviceList(message.getData());
					break;
				}
				case 23:
				{
					activity.onConfirmedConnection(message.getData());
					break;
				}
				case 24:
				{
					activity.updateDiscoveryState(message.getData());
					break;
				}
				case 25:
				{
					activity.showWifiDirectError(message.getData());
					break;
				}
				case 28:
				{
					final Bundle data = message.getData();
					// A missing key becomes null, which makes updateAccessPointDetails show the
					// wait text instead of credentials.
					final String ssid = data.containsKey("SSID") ? data.getString("SSID") : null;
					final String password = data.containsKey("PASSWORD") ? data.getString("PASSWORD") : null;
					activity.updateAccessPointDetails(ssid, password);
					break;
				}
				default:
				{
					WifiDirectActivity.log.error("PeerConnectionHandler", "unknown message on UIHandler " + message.what);
					break;
				}
			}
		}
	}
}
