/*
 * Drives the screen where this device either runs its own Wi-Fi hotspot or finds another one, then
 * pairs with a peer and hands off to a transfer screen. onCreate reads the hotspot name, stops any
 * bound replication client and registers listeners; onStart calls turnOnHotspot, and
 * HotspotController answers through onHotspotEnabled, which restarts replication and starts
 * discovery. For a sender with an Android peer the hotspot is switched off instead, and a
 * broadcast receiver keeps rescanning Wi-Fi to fill a grid of candidate networks; a pick then goes
 * through onContinueClicked to connectToSelectedNetwork or connectToDevice. CoreConnectionManager
 * callbacks (device presence, connection update, confirmation, picture matching) then launch the
 * next activity. Shared state is a set of flags (transferType 0 sender / 1 receiver, peerType 1
 * Android / 2 iOS, hotspot and third-party flags) plus mConnectingToDevice, which lets only one
 * connection attempt run at a time.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlerio.jio.jiocore.CoreConnectionManager;
import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.PicturePasswords;
import com.zenlerio.jio.jiocore.assets.PictureIcons;
import com.zenlerio.jio.jiocore.devices.PeerDevice;
import com.zenlerio.jio.jiocore.utils.AppLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.graphics.IconLoader;
import com.zenlerio.jio.jioswitch.ui.controllers.CustomRippleEffect;
import com.zenlerio.jio.jioswitch.ui.controllers.DeviceListAdapter;
import com.zenlerio.jio.jioswitch.ui.controllers.WifiListAdapter;
import com.zenlerio.jio.jioswitch.ui.fragments.ActionHolder;
import com.zenlerio.jio.jioswitch.ui.fragments.BackPressConsumer;
import com.zenlerio.jio.jioswitch.ui.fragments.ButtonEventHolder;
import com.zenlerio.jio.jioswitch.ui.fragments.ConnectionHolder;
import com.zenlerio.jio.jioswitch.ui.fragments.ProgressFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.WifiPasswordDialog;
import com.zenlerio.jio.jioswitch.utils.FeedbackPlayer;
import com.zenlerio.jio.jioswitch.utils.HotspotController;
import com.zenlerio.jio.jioswitch.utils.HotspotException;
import com.zenlerio.jio.jioswitch.utils.NetworkUtils;
import com.zenlerio.jio.jioswitch.utils.TextStyles;
import com.zenlerio.jio.jioswitch.wifi.WifiNetwork;
import com.zenlerio.jio.jioswitch.wifi.WifiNetworkComparator;
import com.zenlerio.jio.otg.UsbService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the listener interfaces so each collaborator (connection manager, dialogs, list
 * adapters, share handler, hotspot controller) calls straight back into this activity.
 * Registration with CoreConnectionManager happens in addListeners and is undone in clearListeners
 * from onDestroy.
 */
public class HotspotDetailsActivity extends BaseTransferActivity implements
		CoreConnectionManager.CorePairingListener, ConnectionHolder.ConnectionListener,
		ProgressFragment.Listener, WifiPasswordDialog.PasswordListener,
		ButtonEventHolder.ButtonEventListener, ActionHolder.ActionListener, BackPressConsumer.BackPressListener,
		DeviceListAdapter.DeviceSelectListener, WifiListAdapter.NetworkSelectListener,
		ShareIntentHandler.ShareListener, HotspotController.StateListener {

	/**
	 * Set in onBackPressed and never cleared in this class; because it is static it outlives the
	 * activity instance that set it.
	 */
	public static boolean backPressed;
	private static final AppLogger log = AppLogger.getInstance();
	private static final FeedbackPlayer feedbackPlayer = FeedbackPlayer.getInstance();

	private static final String TAG = "HotspotDetailsActivity";

	/**
	 * Both slide animations are reloaded on every click that uses them, so these fields only hold
	 * the most recent instance.
	 */
	Animation slideUpAnimation;
	Animation slideDownAnimation;
	private String networkSsid;
	private TextView statusText;
	private WifiManager wifiManager;
	private BroadcastReceiver wifiReceiver;
	private PeerDevice selectedDevice;
	/**
	 * Reset to -1 in onCreate and afterwards only read for logging in onConnectionConfirmed.
	 */
	private int pictureIndex;
	private CustomRippleEffect rippleEffect;
	private Button receiverButton;
	private Button iosButton;
	private LinearLayout sliderLayout;
	private ImageView closeIcon;
	private TextView waitSlider;
	private ImageView profileIcon;
	/**
	 * Guards lookForDevices so startDiscovery runs once per discovery round; only the third-party
	 * Wi-Fi result path for a receiver clears it to force a new round.
	 */
	boolean discovering;
	/**
	 * When either launch flag is set, onHotspotCancelled does not perform the back navigation, so
	 * leaving for the USB or third-party screen is not undone by a late cancel.
	 */
	boolean usbLaunched;
	boolean thirdPartyLaunched;
	WifiNetwork selectedNetwork;
	/**
	 * Updated from Wi-Fi broadcasts in onWifiReceived; while false getAvailableWifiNetworks
	 * returns an empty list without reading scan results.
	 */
	boolean wifiEnabled;
	/**
	 * While true, every scan-results broadcast schedules another scan three seconds later;
	 * onContinueClicked sets it false to end that loop.
	 */
	boolean continueScanning;
	protected int sdkVersion;
	protected PeerDevice peerDevice;
	boolean connectedToDevice;
	/**
	 * Replaced by the intent extra in onCreate, which yields null when the extra is absent;
	 * turnOnHotspot treats null as a cue to generate a name.
	 */
	String hotspotName = "";
	/**
	 * Stays -1 until turnOnHotspot reads the picture index; showNearbyDevices forwards whatever
	 * value it holds.
	 */
	private int pictureId = -1;
	private int senderValue = 0;
	private int receiverValue = 1;
	/**
	 * Created during construction on the main thread, so runnables posted here run on the UI
	 * thread even when the posting callback arrives on a worker thread.
	 */
	final Handler uiHandler = new Handler();
	/**
	 * The two filters are registered against the same receiver object in initWifiReceiver, so a
	 * single unregister removes both.
	 */
	private final IntentFilter wifiStateFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	private final IntentFilter scanResultsFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
	/**
	 * Callers use getAndSet(true) and connect only when the previous value was false, so
	 * concurrent presence or connect callbacks start one connection; it is reset in
	 * connectToSelectedNetwork, onConnectionConfirmed and onDeviceConnectionUpdate.
	 */
	protected final AtomicBoolean mConnectingToDevice = new AtomicBoolean(false);
	/**
	 * Assigned in connectToDevice or on the receiver path of onDeviceConnectionUpdate, then passed
	 * to the transfer screen as the target device id.
	 */
	private String peerId = "";
	private final String PLACEHOLDER_TEXT = "";
	/**
	 * Holds the background thread started by the receiver button until enableIosHotspot finishes
	 * and clears it.
	 */
	private Thread enablingThread = null;

	public HotspotDetailsActivity() {
		super("HotspotDetailsActivity");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Superclass setup runs first so peerType, transferType and the other inherited fields are
		// in place before they are logged and used below.
		super.onCreate(savedInstanceState);
		log.warn(TAG, "onCreate(" + savedInstanceState + ")");

		setContentView(R.layout.activity_hotspot_details);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.hotspotName = extras
					.getString("com.zenlerio.jio.jioswitch.hotspot_name");
			log.warn(TAG, "onCreate: mPeerType=" + peerType + ", mTransferType="
					+ transferType + ", mHotspotName=" + hotspotName);
		}

		// Any hotspot already on is switched off here, so the turnOnHotspot call in onStart starts
		// from a known state.
		initHotspotState();

		// A replication client still bound from an earlier screen is stopped so that the later
		// startReplicationService call starts a fresh service with this screen's settings.
		if (CoreConnectionManager.getInstance().isBound()) {
			CoreConnectionManager.getInstance().stop();
			JioSwitchApplication.stopReplicationService();
			log.info(TAG, "onCreate: client unbound and replication stopped");
		}
		addListeners();

		this.pictureIndex = -1;
		// Set before any share handling so the calling menu sees success even if this screen later
		// finishes.
		this.setResult(RESULT_OK);// Send OK to menu screen

		// Only intents carrying both an action and a MIME type are treated as shares from other
		// apps; a plain launch skips this.
		if (getIntent().getAction() != null && getIntent().getType() != null) {
			handleIntent(getIntent());
		}
		// Computed last; turnOnHotspot in onStart and later addListeners calls read the stored
		// result.
		hotspotSupported = checkHotspotSupported();
		log.info(TAG, "onCreate: sHotspotSupported/isHotspotRequired? " + hotspotSupported);
	}

	/**
	 * Handles files shared to this app by other apps.
	 */
	protected void handleIntent(Intent intent) {
		// Only the two send actions start the share flow. When runtime permissions must be
		// checked, the share waits: requestBasePermissions leads through checkLocationEnabled,
		// which calls handleShareIntent once location is on.
		switch (intent.getAction()) {
			case Intent.ACTION_SEND:
			case Intent.ACTION_SEND_MULTIPLE:
				setSenderDefaults();
				if (needsPermissionCheck()) {
					requestBasePermissions();
				} else {
					handleShareIntent(intent);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Set some defaults to be sender and phone for an external app share request
	 */
	private void setSenderDefaults() {
		// Forces sender mode (transferType 0) with an Android peer (peerType 1) and marks a share
		// as pending before the profile name is refreshed.
		transferType = 0;
		peerType = 1;
		sharePending = true;
		updateProfileName();
	}

	/**
	 * A single shared item is wrapped in a one-element list while a multiple share uses the
	 * provided list directly; the transfer is started with -1L before the handler is created with
	 * this activity as its listener.
	 */
	protected void handleShareIntent(Intent intent) {
		feedbackPlayer.playFeedback(getResources().
				getStringArray(R.array.share_via_jioswitch), getApplicationContext());
		ArrayList<Uri> imgUris = new ArrayList<>();
		if (intent.getAction().equals(Intent.ACTION_SEND)) {
			Uri imgUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			imgUris.add(imgUri);
		} else if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
			imgUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		}
		startShareTransfer(transferType, -1L);
		new ShareIntentHandler(imgUris, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// checkOtgSupported is evaluated before the OTG setting because of the && order, so
		// building the menu always plays the OTG support voice feedback.
		getMenuInflater().inflate(R.menu.main, menu);
		if (checkOtgSupported() && JioSwitchApplication.isOtgEnabled()) {
			addOtgMenuItem(menu);
		}
		addTptWifiMenuItem(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean consumed = true;
		// OTG and third-party Wi-Fi items are handled here; every other item goes to the
		// superclass, whose answer becomes the return value.
		switch (item.getItemId()) {

		case R.id.action_otg:
			gotoUsbActivity();
			break;
		case R.id.action_tpt_wifi:
			gotoThirdPartyWifi();
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	protected void onStart() {

		super.onStart();
		log.warn(TAG, "onStart");
		// Each start retries the hotspot; turnOnHotspot itself returns early while a previous
		// enable is still running.
		turnOnHotspot();
	}

	@Override
	protected void onResume() {

		super.onResume();

		resumed = false;
		log.warn(TAG, "onResume");
		// A hotspot that disappeared while paused is handled as a loss, except on third-party
		// Wi-Fi where only an error event is raised because the hotspot is not in use.
		if (wasHotspotLost()) {
			log.warn(TAG, "onResume: hotspot was lost");
			if (!connectedToThirdParty) {
				handleHotspotLost();
			} else {
				JioSwitchApplication.showErrorEvent("com.zenlerio.jio.jioswitch.error.hotspot_loss");
			}
		}

		updateTitle();

		initScreen();
	}

	/**
	 * Sender mode shows the sender title; any other transfer type shows the enabling text until
	 * updateHotspotStatus changes it.
	 */
	private void updateTitle() {
		updateActionBar(1, ((transferType == 0) ? getString(R.string.actionbar_title_for_sender)
						: getString(R.string.hotspot_enabling)));
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		log.warn(TAG, "onDestroy");

		// View references are dropped before listeners and receivers are removed and resources
		// released.
		releaseViews();

		clearListeners();
	}

	@Override
	public void onBackPressed() {
		backPressed = true;
		log.warn(TAG, "onBackPressed");
		// Before API 25 (N_MR1) back is refused while the hotspot is still being enabled;
		// otherwise the screen finishes, plays sender or receiver feedback and runs leaveScreen.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 && hotspotEnabling) {
			Toast.makeText(this, "Please wait until hotspot has started", Toast.LENGTH_SHORT).show();
		} else {
			finish();
			feedbackPlayer.playFeedback(
					getResources().getStringArray(
							(transferType == 0) ? R.array.ss_back_button
									: R.array.rs_back_button),
					getApplicationContext());
			leaveScreen(this);
		}
	}

	/**
	 * called when network connects or disconnects
	 */
	@Override
	protected void handleNetworkChange() {
		// Network changes are logged and otherwise ignored on this screen.
		log.warn(TAG, "handleNetworkConnectionChange ignored, is on device hotspot? " + onDeviceHotspot);
	}

	/*
	 * Leave main activity and goto USB Activity
	 */
	private void gotoUsbActivity() {

		// The current intent is stored as the return target so the USB screen can come back here;
		// usbLaunched stops onHotspotCancelled from also navigating back.
		log.debug(TAG, "gotoUsbActivity");
		Intent intent = new Intent(this, UsbActivity.class);
		Bundle bundle = getExtrasBundle();
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putParcelable("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
		intent.putExtras(bundle);
		usbLaunched = true;
		log.debug(TAG, "gotoUsbActivity: use OTG to transfer");
		leaveScreen(this);
		launchScreen(intent, true);
		int otgMenuArrayId = isSender() ? R.array.otg_menu_sender : R.array.otg_menu_receiver;

		feedbackPlayer.playFeedback(getResources().
				getStringArray(otgMenuArrayId), getApplicationContext());
	}

	private void gotoThirdPartyWifi() {

		log.debug(TAG, "gotoThirdPartyWiFiActivity");
		// Uses the same API 25 guard as back navigation; the chosen network comes back through
		// onActivityResult with request code 104.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 && hotspotEnabling) {
			Toast.makeText(this, "Please wait until hotspot has started", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this, ThirdPartyWiFiActivity.class);
			Bundle bundle = getExtrasBundle();
			if (bundle == null) {
				bundle = new Bundle();
			}
			bundle.putParcelable("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
			intent.putExtras(bundle);
			thirdPartyLaunched = true;
			log.debug(TAG, "gotoThirdPartyWiFiActivity: use Third Party WiFI");
			leaveScreen(this);
			startActivityForResult(intent, 104);
		}
	}

	/**
	 * Runs only when no enable is in progress, hotspots are supported and no third-party network
	 * is in use. If the hotspot is already on it is reused: replication is started when the client
	 * is unbound, otherwise discovery begins. If it is off, hotspotEnabling is set and
	 * HotspotController is asked to start it with this activity as listener; the outcome arrives
	 * in onHotspotEnabled or onHotspotCancelled. An Android peer gets a password derived from the
	 * picture index, any other peer an empty one, and an empty password makes the last argument
	 * false.
	 */
	void turnOnHotspot() {
		if (!hotspotEnabling && hotspotSupported && !connectedToThirdParty) {
			final HotspotController hotspotController = HotspotController.getInstance();
			hotspotEnabled = hotspotController.isHotspotOn();
			if (hotspotEnabled) {
				PicturePasswords instance = PicturePasswords.getInstance();
				pictureId = (instance.getPictureIndex(false));
				hotspotName = getHotspotName(false);
				log.debug(TAG, "turnOnHotspot: hotspot is already enabled .." + " mHotspotEnabled? " + hotspotEnabled + ", mHotspotName=" + hotspotName + ", mPeerType? " + peerType
						+ ", picture to show:" + pictureId);
				CoreConnectionManager instance2 = CoreConnectionManager.getInstance();
				log.info(TAG, "turnOnHotspot: repClient=" + instance2);
				log.info(TAG, "turnOnHotspot: isBound? " + instance2.isBound());
				// An unbound client means replication must be started; when already bound,
				// lookForDevices only starts discovery on the receiving side.
				if (!instance2.isBound()) {
					log.warn(TAG, "turnOnHotspot: we need to enable replication!");
					startReplicationService();
				} else {
					log.warn(TAG, "turnOnHotspot: hotspot on .. will only look for devices when receiver");
					this.lookForDevices();
				}
				initScreen();
			} else {
				log.debug(TAG, "turnOnHotspot: hotspot is " + (hotspotEnabled ? ("not ") : ("")) + "enabled, mPeerType=" + peerType);

				hotspotEnabling = true;
				// Null only when onCreate found no hotspot name extra; a generated name is used
				// then.
				if (hotspotName == null) {
					hotspotName = getHotspotName(true);
				}
				if (peerType == 1) {
					PicturePasswords instance3 = PicturePasswords.getInstance();
					pictureId = (instance3.getPictureIndex(false));
					final String pwd = PicturePasswords.getPasswordForPicture(pictureId);
					hotspotController.startHotspot(hotspotName, pwd, this, !pwd.equals(""));
					log.debug(TAG, "turnOnHotspot: mHotspotName=" + hotspotName
							+ ", picture to show:" + pictureId);
				} else {
					// For non-Android peers the name is always regenerated with false, overriding
					// any name taken from the intent.
					hotspotName = getHotspotName(false);
					final String pwd = "";
					hotspotController.startHotspot(hotspotName, pwd, this, !pwd.equals(""));
					log.debug(TAG, "turnOnHotspot: mHotspotName=" + hotspotName + ", password=" + pwd);
				}
			}
		} else {
			log.debug(TAG, "turnOnHotspot: not supported? " + (!hotspotSupported) + ", or is it currently being enabled? " + hotspotEnabling);
		}
	}

	@Override
	public void onHotspotEnabled(final boolean enabled) {
		// Clears the enabling flag and records the outcome in both hotspotSupported and
		// hotspotEnabled, so a failed enable also marks hotspots as unsupported for later
		// turnOnHotspot calls. Listeners are added again and the Wi-Fi scan receiver removed; on
		// success replication restarts. lookForDevices may be called twice below, but the
		// discovering flag makes the second call do nothing. Dialog dismissal and screen refresh
		// are posted to uiHandler so they run on the main thread.
		log.debug(TAG, "onHotspotEnabled(" + enabled + ")");
		hotspotEnabling = false;
		hotspotSupported = enabled;
		hotspotEnabled = enabled;
		addListeners();
		clearSelectedListener();
		if (enabled) {
			log.debug(TAG, "onHotspotEnabled(" + enabled + ") startReplicationService");
			resetReplication();
			if (peerType != 1) {
				lookForDevices();
			}
			if (isReceiver()) {
				log.debug(TAG, "onStart: this is the receiving side");
				log.info(TAG, "onStart: peer is not connected yet - look for devices");
				lookForDevices();
			}
		}
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				log.debug(TAG, "onHotspotEnabled(" + enabled + ") initScreen");
				if (HotspotDetailsActivity.this.hotspotDialog != null) {
					HotspotDetailsActivity.this.hotspotDialog.autoDismiss = true;
					HotspotDetailsActivity.this.hotspotDialog.dismiss();
				}
				initScreen();
				log.debug(TAG, "onHotspotEnabled(" + enabled + ") handleHotspotConnectionChange");
				handleHotspotConnectionChange();
			}
		});
	}

	@Override
	public void onHotspotStateChanged(boolean state) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void onHotspotCancelled() {
		log.warn(TAG, "onHotspotCancelled");
		hotspotEnabling = false;
		handleHotspotCancelled();
		if (!usbLaunched && !thirdPartyLaunched) {
			super.onBackPressed();
		}
	}

	void initScreen() {
		// sdkVersion is cached here before checkWifiEnablePopup, reached via setupByRole, compares
		// it with API 25.
		log.warn(TAG, "initScreen");
		sdkVersion = android.os.Build.VERSION.SDK_INT;
		prepareScreen();
		// Every call in this class passes true, so a hotspot that is not yet enabled is shown as
		// enabling.
		updateHotspotStatus(true);
		setupByRole();
	}

	public void checkWifiEnablePopup() {
		// The popup appears only on API 25 and newer, while the hotspot is off and the user has
		// not opted out of hotspot creation.
		log.debug(TAG, "checkNeedToshowWifiEnablePopup(" + hotspotEnabled + ")");
		if (!hotspotEnabled && sdkVersion >= Build.VERSION_CODES.N_MR1 && !hotspotNotRequired) {
			showWifiEnablePopup();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
									final Intent data) {

		log.debug(TAG, "onActivityResult(" + requestCode + "," + resultCode
				+ "," + data + ")");
		if (resultCode == RESULT_OK) {
			log.debug(TAG, "onActivityResult user cancelled?");
		}
		// Request codes: 100 returns from the write-settings screen, 101 from location settings
		// and 104 from the third-party Wi-Fi screen.
		switch (requestCode) {

		// Started from checkSystemWritePermission; sendToIos runs only if the permission is now
		// granted, otherwise the user is sent to the app settings.
		case 100:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (Settings.System.canWrite(this)) {
					log.debug(TAG, "onActivityResult: permission granted to write system settings");
					sendToIos();
				} else {
					log.debug(TAG, "onActivityResult: permission denied to write system settings");
					showErrorMessage(R.string.permission_modify_settings);
					openAppSettings();
				}
			}
			break;
		// Started from startLocationSettings; the pending share continues once location is on, or
		// the prompt is shown again.
		case 101:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (isLocationEnabled()) {
					handleShareIntent(getIntent());
				} else {
					promptLocationEnable();
				}
			}
			break;

		// A non-null result means a network was chosen. The local hotspot is then treated as off.
		// A receiver clears discovering so lookForDevices starts a new discovery on the new
		// network; a sender stops the scan receiver, restarts replication and lists nearby
		// devices. Without data the third-party flag is cleared.
		case 104:
			if (data != null) {
				connectedToThirdParty = true;
				// The SSID falls back to the given default when the returned extras lack it.
				networkSsid = data.getExtras().getString("com.zenlerio.jio.jioswitch.ssid",
						"DEFAULT WIFI");
				hotspotEnabled = false;

				if (transferType == 1) {
					setHotspotUiEnabled(true);
					JioSwitchApplication.resetTransferState();
					resetReplication();
					discovering = false;
					lookForDevices();
				} else {
					removeWifiReceiver();
					resetReplication(); // Start the replication client
					showDeviceList(); // To show Nearby devices
				}
			} else {
				connectedToThirdParty = false;
			}
			updateHotspotStatus(true);
			break;
		default:
			break;
		}

	}

	protected void setupByRole() {

		// A receiver gets the ripple screen and buttons. A sender with an Android peer, not on a
		// third-party network, turns its own hotspot off and starts the scan loop that fills the
		// network grid. Other sender combinations set up nothing here.
		if (transferType == 1) {
			showReceiverScreen();
			setupButtons();
			checkWifiEnablePopup();
		} else if (peerType == 1 && !connectedToThirdParty) {
			animateScanner();
			setupButtons();
			disableHotspot();
			JioSwitchApplication.resetTransferState();
			// Scanning is requested before the receiver is registered; onWifiReceived also ignores
			// broadcasts until wifiManager has been set here.
			initWifiScanning();
			initWifiReceiver();
			showWifiList();
		}
	}

	/**
	 * Only drops references; views are not stopped or detached here.
	 */
	private void releaseViews() {
		if (this.rippleEffect != null) {
			this.rippleEffect = null;
		}

		if (sliderLayout != null) {
			sliderLayout = null;
		}
	}

	/**
	 * Moves the scanner line from the top to the full parent height (Y fraction 0 to 1) over 2000
	 * ms, then back, repeating without end because -1 means infinite repeats in reverse mode.
	 */
	private void animateScanner() {
		RelativeLayout scannerLayout = (RelativeLayout) findViewById(R.id.buttonLayout);
		scannerLayout.setVisibility(View.VISIBLE);
		ImageView imageView = (ImageView) findViewById(R.id.scanner_line);
		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT,
				1);
		translateAnimation.setDuration(2000);
		translateAnimation.setRepeatCount(-1);
		translateAnimation.setRepeatMode(Animation.REVERSE);
		translateAnimation
				.setInterpolator(new AccelerateDecelerateInterpolator());
		imageView.startAnimation(translateAnimation);
	}

	@Override
	@SuppressLint("InlinedApi")
	protected void checkSystemWritePermission() {
		// Only when a permission check is needed and the app cannot write system settings; the
		// dialog opens the system page for this package with request code 100, and
		// onActivityResult handles the answer.
		if (needsPermissionCheck()) {
			log.info(TAG, "checkSystemWritePermisson: Settings.System.canWrite(this)? " + Settings.System.canWrite(this));
			if (!Settings.System.canWrite(this)) {
				showConfirmDialog(getResources().getString(R.string.change_system_settings),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.debug(TAG, "checkSystemWritePermisson: can not write system settings");

						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + JioSwitchApplication.getAppContext().getPackageName()));
						// The settings page is only started when some activity resolves the
						// intent; otherwise the dialog click has no effect beyond logging.
						if (intent.resolveActivity(getPackageManager()) != null) {
							startActivityForResult(intent, 100);
						}
						log.debug(TAG, "checkSystemWritePermisson: settings page launched for " + JioSwitchApplication.getAppContext().getPackageName() + "?");
					}
				});
			}
		}
	}

	/**
	 * Stop-then-start so the service restarts with the current picture code and Wi-Fi monitor
	 * choice computed in startReplicationService.
	 */
	void resetReplication() {
		if (CoreConnectionManager.getInstance().isBound()) {
			CoreConnectionManager.getInstance().stop();
			JioSwitchApplication.stopReplicationService();
			log.info(TAG, "onCreate: client unbound and replication stopped");
		}
		startReplicationService();
	}

	// Setup clicks listeners for all buttons
	@SuppressLint("InlinedApi")
	private void setupButtons() {

		// Views are looked up on each call, so setupButtons can run again from every initScreen
		// and replaces the earlier listeners.
		receiverButton = (Button) findViewById(R.id.receiverbutton);
		iosButton = (Button) findViewById(R.id.send_to_iphone);
		sliderLayout = (LinearLayout) findViewById(R.id.slider_down_up);
		closeIcon = (ImageView) findViewById(R.id.close_icon);
		closeIcon.setImageDrawable(IconLoader.loadDrawable(this, R.xml.ic_arrow_down));
		waitSlider = (TextView) findViewById(R.id.wait_slider);

		closeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same API 25 guard as back navigation; otherwise the slider is shown and slid
				// down with fill-after so it stays at its end position, and made non-clickable.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 && hotspotEnabling) {
					Toast.makeText(HotspotDetailsActivity.this,
							getString(R.string.creating_hotspot_wait),
							Toast.LENGTH_SHORT).show();
				} else {
					sliderLayout.setVisibility(View.VISIBLE);
					slideDownAnimation = AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.slide_down_animation);
					slideDownAnimation.setFillAfter(true);
					sliderLayout.startAnimation(slideDownAnimation);
					sliderLayout.setClickable(false);
				}
			}
		});

		receiverButton.setCompoundDrawablesWithIntrinsicBounds(
				null,
				null,
				IconLoader.loadDrawable(this,
						R.xml.ic_enter_folder), null);
		iosButton.setCompoundDrawablesWithIntrinsicBounds(
				null,
				null,
				IconLoader.loadDrawable(this,
						R.xml.ic_slider_open), null);

		iosButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On devices that need the check, sendToIos runs now only if writing settings is
				// already allowed; otherwise the dialog path finishes it later through
				// onActivityResult request code 100.
				if (needsPermissionCheck()) {
					checkSystemWritePermission();
					if (Settings.System.canWrite(HotspotDetailsActivity.this)) {
						sendToIos();
					}
				} else {
					sendToIos();
				}
			}
		});

		receiverButton.setOnClickListener(new View.OnClickListener() {

			@Override
			// Receiver Button
			public void onClick(View v) {
				// Same API 25 guard; otherwise the slider slides up and the hotspot switch runs on
				// a named worker thread because enableIosHotspot stops replication and starts the
				// hotspot.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 && hotspotEnabling) {
					Toast.makeText(HotspotDetailsActivity.this, "Please wait until hotspot has started", Toast.LENGTH_SHORT).show();
				} else {
					sliderLayout.setVisibility(View.VISIBLE);
					feedbackPlayer
							.playFeedback(
									getResources()
											.getStringArray(
													R.array.rs_ios_button),
									getApplicationContext());
					slideUpAnimation = AnimationUtils
							.loadAnimation(
									getApplicationContext(),
									R.anim.slide_up_animation);
					sliderLayout
							.startAnimation(slideUpAnimation);
					sliderLayout.setClickable(true);
					log.debug("mIosReceiveButton.setOnClickListener",
							"mHotspotEnabled = "
									+ hotspotEnabled
									+ " mPeerType = "
									+ peerType
									+ " mIsConnectedToThirdPartyWiFi = "
									+ connectedToThirdParty
									+ " mIsHotSpotCreationNotRequired = "
									+ hotspotNotRequired);
					enablingThread = new Thread(new Runnable() {
						@Override
						public void run() {
							enableIosHotspot();
						}
					});
					enablingThread.setName("IPHONE HOTSPOT ENABLING");
					enablingThread.start();
				}
			}
		});
	}

	/**
	 * Because && binds tighter than ||, this runs when the hotspot is on for a non-iOS peer, or on
	 * a third-party network, or when hotspot creation was declined. Example: hotspot on with
	 * peerType 2 and neither other flag set does nothing. It clears both flags, releases resources
	 * and, if canEnableIos allows, stops replication, switches to peerType 2 and restarts the
	 * hotspot; the popup check is sent to the UI thread. The thread field is cleared in every
	 * case.
	 */
	void enableIosHotspot() {
		if (hotspotEnabled && peerType != 2 || connectedToThirdParty
				|| hotspotNotRequired) {
			connectedToThirdParty = false;
			hotspotNotRequired = false;
			releaseResources();
			if (canEnableIos()) {
				if (CoreConnectionManager.getInstance().isBound()) {
					CoreConnectionManager.getInstance().stop();
					JioSwitchApplication.stopReplicationService();
					log.info(TAG, "onCreate: client unbound and replication stopped");
				}
				this.peerType = 2;
				turnOnHotspot();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						checkWifiEnablePopup();
					}
				});
			}
		}
		enablingThread = null;
	}

	public void sendToIos() {
		feedbackPlayer.playFeedback(getResources()
				.getStringArray(R.array.ss_sendToIos_button), getApplicationContext());

		// Forces the iOS path: hotspots treated as supported, third-party and opt-out flags
		// cleared, peerType 2. The hotspot is only restarted when it is off; a hotspot already on
		// keeps its current name.
		hotspotSupported = true;
		this.connectedToThirdParty = false;
		hotspotNotRequired = false;
		this.peerType = 2;
		CoreConnectionManager connectionManager = CoreConnectionManager.getInstance();
		if (!hotspotEnabled) {
			if (connectionManager.isBound()) {
				CoreConnectionManager.getInstance().stop();
				JioSwitchApplication.stopReplicationService();
				log.info(TAG, "onCreate: client unbound and replication stopped");
			}
			turnOnHotspot();
		}
		checkWifiEnablePopup();
		showDeviceList();
		// The slider is made visible and clickable before its slide-up animation starts.
		sliderLayout.setClickable(true);
		sliderLayout.setVisibility(View.VISIBLE);
		slideUpAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.slide_up_animation);
		sliderLayout.startAnimation(slideUpAnimation);
	}

	// For Receiver
	private void showReceiverScreen() {
		((TextView) findViewById(R.id.instruction)).setVisibility(View.GONE);
		// Replaces the instruction area with the receive text and a profile icon chosen by
		// indexing PictureIcons.RESOURCE_IDS with the local device's picture index.
		TextView hotspot = (TextView) findViewById(R.id.send_files_iphone_text);
		hotspot.setText(getString(R.string.button_recevie_files_iphone));
		this.rippleEffect = (CustomRippleEffect) findViewById(R.id.content);
		profileIcon = (ImageView) findViewById(R.id.profile_icon);
		initProfileIcon(profileIcon, R.drawable.ic_profile_mobile_icon_01, R.id.profile_icon);
		PeerDevice localDevice = JioReplicationEngine.getLocalDevice();
		setProfileIcon(profileIcon, PictureIcons.RESOURCE_IDS[localDevice.getPictureIndex(false)]);
		this.rippleEffect.setVisibility(View.VISIBLE);
		// The ripple is started on a posted runnable, and only if it is not already running, so
		// repeated initScreen calls do not restart it.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (HotspotDetailsActivity.this.rippleEffect != null && !HotspotDetailsActivity.this.rippleEffect.isRippleRunning()) {
					HotspotDetailsActivity.this.rippleEffect.startRipple();
				}
			}
		});
	}

	/**
	 * Extract details of all WiFi networks that are listed and are known.
	 */
	void showWifiList() {

		// Passing false keeps only networks recognised as box or device-hotspot SSIDs. An existing
		// WifiListAdapter on the grid is reused; anything else is replaced by a new one.
		List<WifiNetwork> newWifiNetworks = getAvailableWifiNetworks(false);
		final GridView listView = (GridView) findViewById(android.R.id.list);
		ListAdapter adapterAny = listView.getAdapter();
		final ListAdapter adapter = (adapterAny == null || !(adapterAny instanceof WifiListAdapter)) ? new WifiListAdapter(this) : adapterAny;
		updateWifiList(listView, adapter, newWifiNetworks);
	}

	/**
	 * The adapter is cleared and refilled on the UI thread, so calls from the broadcast receiver
	 * are safe for the view; addAll is used from API 11, single adds before that.
	 */
	private void updateWifiList(final GridView listView,
								final ListAdapter adapter, final List<WifiNetwork>
			newWifiNetworks) {

		log.info(TAG,
				"showWifiList: should be shown? "
						+ (!hotspotEnabling && !hotspotSupported));

		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				WifiListAdapter wifiListAdapter = (WifiListAdapter) adapter;

				wifiListAdapter.clear();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					wifiListAdapter.addAll(newWifiNetworks);
				} else {
					for (WifiNetwork net : newWifiNetworks) {
						wifiListAdapter.add(net);
					}
				}
				listView.setAdapter(wifiListAdapter);
			}
		});
	}

	private void showDeviceList() {

		log.warn(TAG, "showDeviceList");
		// Takes a snapshot of the advertised devices at call time and builds a new adapter each
		// time, so the grid only changes when this runs again.
		ArrayList<PeerDevice> advertisedDevices = CoreConnectionManager.getInstance().getAdvertisedDevices();
		log.warn(TAG, "showDeviceList: advertisedDevices=" + advertisedDevices);
		final DeviceListAdapter a = new DeviceListAdapter(this, advertisedDevices);

		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				final GridView l = (GridView) findViewById(android.R.id.list);
				l.setAdapter(a);
			}
		});
	}

	@Override
	public void onWifiNetworkSelected(WifiNetwork selectedWifi) {

		// Networks that are known or device hotspots go straight to connectToNetwork. An unknown
		// network that is already connected is left alone. For an unknown box network a
		// configuration is written, trying updateNetwork first and addNetwork when that returns
		// -1. Any other unknown network keeps added at -1 and opens the password dialog instead.
		if (selectedWifi != null) {
			log.debug(TAG,
					"onWifiNetworkSelected: "
							+ selectedWifi.getSsid()
							+ ", isKnown? "
							+ selectedWifi.isKnown()
							+ ", isHotspot? "
							+ selectedWifi
							.isDeviceHotspot()
							+ ", is connected? "
							+ selectedWifi
							.isConnected());
			if (!selectedWifi.isKnown() && !selectedWifi.isDeviceHotspot()) {// selectedWifi.isDeviceHotspot() to bypass login in case of Hotspot for iOS devices
				if (selectedWifi.isConnected()) {
					// the wifi is already connected
					log.debug(TAG, "onWifiNetworkSelected wifi.isConnected() = " + selectedWifi.isConnected());
				} else {
					int added = -1;
					String ssid = selectedWifi.getSsid();
					if (selectedWifi.isBoxNetwork()) {
						// open the network
						WifiConfiguration configuration = new WifiConfiguration();
						configuration.SSID = "\"" + ssid + "\"";
						configuration.preSharedKey = "\"" + "12345678" + "\"";
						configuration.status = WifiConfiguration.Status.ENABLED;

						// update if it is there already
						added = wifiManager.updateNetwork(configuration);
						if (added == -1) {
							log.info(TAG, "onWifiNetworkSelected: couldn't update network "
									+ ssid + " - need to add");
							added = wifiManager.addNetwork(configuration);
						}
						log.info(TAG,
								"onWifiNetworkSelected: network "
										+ ssid
										+ " added/updated? "
										+ (added != -1));
					}
					if (added != -1) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() { }
						});

						// The configuration is persisted before enableNetwork; passing true also
						// disables the other configured networks while connecting to this one.
						boolean saved = wifiManager.saveConfiguration();
						log.debug(TAG,
								"onWifiNetworkSelected: saved network configuration? " + saved);
						boolean enabled = wifiManager.enableNetwork(added, true);
						log.debug(TAG, "onWifiNetworkSelected: enable called? " + enabled);
					} else {
						// Definitely need to login
						loginToNetwork(ssid);
					}
				}
			} else {
				connectToNetwork(selectedWifi);
			}
		}
	}

	/**
	 * Stores the network for onContinueClicked. A saved network that is neither a device hotspot
	 * nor connected is enabled by its stored id; otherwise the flow continues at once, and a
	 * device hotspot is then joined by connectToSelectedNetwork.
	 */
	private void connectToNetwork(final WifiNetwork wifi) {
		feedbackPlayer.playFeedback(getResources()
				.getStringArray(R.array.ss_android_button), getApplicationContext());
		selectedNetwork = wifi;
		if (wifi != null) {
			log.debug(TAG, "onNetworkSelected");
			// check whether the wifi is connected already or not
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!wifi.isDeviceHotspot() && !wifi.isConnected()) {
						boolean enabled = wifiManager.enableNetwork(wifi.getNetworkId(), true);
						log.debug(TAG, "onNetworkSelected(" + wifi.getSsid() + ") enable requested? " + enabled);
					} else {
						log.debug(TAG,
								"onNetworkSelected: "
										+ wifi.getSsid()
										+ " user selected a "
										+ (wifi
										.isDeviceHotspot() ? "device hotspot"
										: "connected network")
										+ " - enable continue");

						onContinueClicked();
					}
				}
			});
		}
	}

	/**
	 * The fragment tag is what onPasswordEntered uses to find and dismiss this dialog.
	 */
	private void loginToNetwork(String ssid) {
		log.debug(TAG, "loginToNetwork(" + ssid + ")");
		WifiPasswordDialog.newInstance(ssid).show(getSupportFragmentManager(), "WifiPasswordInputDialogFragment");
	}

	/**
	 * Null input only dismisses the dialog. Non-empty values dismiss it and write a configuration,
	 * update first and add on -1, then save and enable it. If either value is empty the block is
	 * skipped, added stays -1 and the failure toast is shown while the dialog stays open.
	 */
	@Override
	public void onPasswordEntered(String ssid,
								  String password) {
		log.debug(TAG, "onPasswordEntered() for " + ssid);
		if (ssid != null && password != null) {
			int added = -1;
			if (ssid.length() > 0 && password.length() > 0) {
				Fragment f1 = getSupportFragmentManager()
						.findFragmentByTag("WifiPasswordInputDialogFragment");
				if (f1 != null) {
					((WifiPasswordDialog) f1).dismissDialog();
				}

				WifiConfiguration configuration = new WifiConfiguration();
				configuration.SSID = "\"" + ssid + "\"";
				configuration.preSharedKey = "\"" + password + "\"";
				configuration.status = WifiConfiguration.Status.ENABLED;

				// update if it is there already
				added = wifiManager.updateNetwork(configuration);
				if (added == -1) {
					log.info(TAG, "onWifiNetworkSelected: couldn't update network " + ssid + " - need to add");
					added = wifiManager.addNetwork(configuration);
				}
				log.info(TAG, "onPasswordEntered() added/updated network " + ssid + "? " + (added != -1));
			}
			if (added != -1) {
				boolean saved = wifiManager.saveConfiguration();
				log.debug(TAG,
						"onPasswordEntered() saved network configuration? " + saved);
				boolean enabled = wifiManager.enableNetwork(added, true);
				log.debug(TAG, "onPasswordEntered(" + ssid + ") enable called? "
						+ enabled);
			} else {
				Toast.makeText(this, "Failed to connect to " + ssid,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Fragment f1 = getSupportFragmentManager()
					.findFragmentByTag("WifiPasswordInputDialogFragment");
			if (f1 != null) {
				((WifiPasswordDialog) f1).dismissDialog();
			}
		}
	}

	/**
	 * Sets continueScanning before the first scan; each results broadcast handled in
	 * onWifiReceived then requests the next scan.
	 */
	private void initWifiScanning() {

		log.debug(TAG, "initWifiScanning");
		continueScanning = true;
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		boolean scanRequested = wifiManager.startScan();
		log.debug(TAG, "initWifiScanning: scan requested? " + scanRequested);
	}

	/**
	 * Only stops the hotspot when the controller reports it active; a HotspotException is logged
	 * and swallowed so callers always continue.
	 */
	protected void disableHotspot() {

		try {
			HotspotController hotspotController = HotspotController.getInstance();
			if (hotspotController.isActive()) {
				boolean off = hotspotController.stopHotspot();
				log.info(TAG, "disableHotspot: hotspot controller turned off? " + (off ? "YES" : "NO"));
			}
		} catch (HotspotException e) {
			log.warn(TAG, "disableHotspot: error checking if Hotspot is enabled: " + e.toString());
		}
	}

	/**
	 * Builds the grid entries from the latest scan. A result is kept when its SSID is a box
	 * network, a device hotspot, or mAnyDevice is true; each gets its saved network id and a
	 * connected mark when it matches the current SSID. A device hotspot found connected has its
	 * saved network disabled. Duplicate SSIDs keep one entry, replaced only when isSameAs accepts
	 * the newer one. The list is sorted with WifiNetworkComparator and is empty when Wi-Fi is off
	 * or no results exist.
	 */
	List<WifiNetwork> getAvailableWifiNetworks(boolean mAnyDevice) {

		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		log.debug(TAG, "getAvailableWifiNetworks: mWifiEnabled? " + wifiEnabled);
		List<WifiNetwork> newAvailableNetworks = new ArrayList<>();
		if (wifiEnabled) {
			List<WifiConfiguration> wificonfiguredNetworks = wifiManager.getConfiguredNetworks();
			List<ScanResult> scannedNetworks = wifiManager.getScanResults();
			if (scannedNetworks != null && !scannedNetworks.isEmpty()) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				log.debug(TAG, "getAvailableWifiNetworks: connectedWifiInfo = " + wifiInfo);
				String connectedWifiSSID = getConnectedSsid(wifiInfo);
				log.debug(TAG, "getAvailableWifiNetworks: connectedWifiSSID = " + connectedWifiSSID);
				for (ScanResult scannedNetwork : scannedNetworks) {
					WifiNetwork newNetwork = new WifiNetwork();
					newNetwork.setScanResult(scannedNetwork);

					boolean mIsBoxNetwork = NetworkUtils.isBoxSsid(scannedNetwork.SSID);
					boolean mDeviceHotspotFound = HotspotController.isDeviceHotspotSsid(scannedNetwork.SSID);
					if (mIsBoxNetwork || mDeviceHotspotFound || mAnyDevice) {
						newNetwork.setBoxNetwork(mIsBoxNetwork);
						newNetwork.setDeviceHotspot(mDeviceHotspotFound);
						int networkId = findConfiguredNetworkId(wificonfiguredNetworks, scannedNetwork);
						newNetwork.setNetworkId(networkId);
						if (connectedWifiSSID != null && scannedNetwork.SSID.equals(connectedWifiSSID)) {
							newNetwork.setConnected(true);
							log.debug(TAG, "connectedWifiSSID " + connectedWifiSSID + " is connected? " + newNetwork.isConnected());
						}
						if (mDeviceHotspotFound && newNetwork.isConnected()) {
							log.debug(TAG, "getAvailableWifiNetworks: isDeviceHotspot? " + mDeviceHotspotFound + ", is a network connected? " + newNetwork.isConnected());
							wifiManager.disableNetwork(networkId);
						}
						int existingIndex = indexOfNetwork(newNetwork, newAvailableNetworks);
						if (existingIndex >= 0) {
							WifiNetwork existingNetwork = newAvailableNetworks.get(existingIndex);
							if (newNetwork.isSameAs(existingNetwork)) {
								newAvailableNetworks.set(existingIndex, newNetwork);
							}
						} else {
							newAvailableNetworks.add(newNetwork);
						}
						log.debug(TAG,
								"getAvailableWifiNetworks: added newNetwork "
										+ newNetwork.getSsid()
										+ ", is device hotspot? "
										+ newNetwork
										.isDeviceHotspot()
										+ ", is box network? "
										+ newNetwork.isBoxNetwork());
					}
				}
				Collections.sort(newAvailableNetworks, new WifiNetworkComparator());
			} else {
				log.warn(TAG, "getAvailableWifiNetworks: no scan results");
			}
		} else {
			log.info(TAG, "getAvailableWifiNetworks: wifi is not enabled");
		}
		return newAvailableNetworks;
	}

	/**
	 * WifiInfo reports SSIDs wrapped in double quotes; the quotes are stripped and the
	 * unknown-SSID marker becomes null, so the comparison with raw scan SSIDs works. Example: a
	 * quoted Home becomes Home; a missing connection gives null.
	 */
	private String getConnectedSsid(WifiInfo wifiInfo) {
		String mConnectedWifiSSID = null;
		if (wifiInfo != null) {
			mConnectedWifiSSID = wifiInfo.getSSID();
			if (mConnectedWifiSSID != null) {
				mConnectedWifiSSID = mConnectedWifiSSID.replace("\"", "");
				if (mConnectedWifiSSID.equals(WifiManager.UNKNOWN_SSID))
					mConnectedWifiSSID = null;
			}
		}
		return mConnectedWifiSSID;
	}

	/**
	 * Saved configurations store the SSID in quotes, so the scan SSID is quoted before comparing.
	 * A configuration without a BSSID matches any access point with that SSID; with a BSSID it
	 * must match exactly. The first match wins and -1 means none is saved.
	 */
	private int findConfiguredNetworkId(
			List<WifiConfiguration> configuredNetworks,
			ScanResult scanResult) {
		int networkId = -1;
		if (configuredNetworks != null && !configuredNetworks.isEmpty()
				&& scanResult != null) {
			for (WifiConfiguration configuredNetwork : configuredNetworks) {

				if (configuredNetwork.SSID.equals("\"" + scanResult.SSID + "\"")) {

					if (configuredNetwork.BSSID == null
							|| configuredNetwork.BSSID.equals(scanResult.BSSID)) {
						networkId = configuredNetwork.networkId;
						break;
					}
				}
			}
		}
		return networkId;
	}

	/**
	 * Linear search by SSID only; -1 tells the caller to append a new entry.
	 */
	private int indexOfNetwork(WifiNetwork newNetwork,
							   List<WifiNetwork> availableNetworks) {
		for (WifiNetwork network : availableNetworks) {
			if (network.getSsid().equals(newNetwork.getSsid())) {
				return availableNetworks.indexOf(network);
			}
		}
		return -1;
	}

	/**
	 * Creates and registers the receiver only once; a second call while it exists does nothing, so
	 * broadcasts are not delivered twice.
	 */
	private void initWifiReceiver() {

		if (this.wifiReceiver == null) {
			log.warn(TAG, "initWifiBroadcastReceiver: mWFBroadcastReceiver=" + this.wifiReceiver);
			this.wifiReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					onWifiReceived(intent);
				}
			};
			if (this.wifiReceiver != null) {
				registerReceiver(this.wifiReceiver, wifiStateFilter);
				registerReceiver(this.wifiReceiver, scanResultsFilter);
			}
		}
	}

	/**
	 * Broadcasts are ignored until wifiManager has been assigned. A network-state change
	 * recomputes wifiEnabled, with both enabled and enabling counting as on, and refreshes the
	 * grid once a connection completes. Scan results mark Wi-Fi as on, refresh the grid and, while
	 * continueScanning holds, start a thread that waits via delay(3000L) and requests the next
	 * scan, whose results arrive here again.
	 */
	void onWifiReceived(Intent intent) {
		if (wifiManager == null) {
			log.warn(TAG, "initWifiBroadcastReceiver.onReceive: no wifi manager, ignoring action");
		} else {
			String action = intent.getAction();
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				log.debug(TAG, "initWifiBroadcastReceiver.onReceive: got NETWORK_STATE_CHANGED_ACTION");
				wifiEnabled = false;
				int state = wifiManager.getWifiState();
				if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING) {
					wifiEnabled = true;
					log.debug(TAG, "initWifiBroadcastReceiver.onReceive: wifi is available, state: " + ((state == WifiManager.WIFI_STATE_ENABLED) ? "ENABLED" : "ENABLING"));
				}
				if (intent.hasExtra(WifiManager.EXTRA_NETWORK_INFO)) {
					NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
						log.debug(TAG, "initWifiBroadcastReceiver.onReceive: show wifi list. should show connected network");
						showWifiList();
					} else if (info.getState().equals(NetworkInfo.State.CONNECTING)) {
						log.debug(TAG, "initWifiBroadcastReceiver.onReceive: show wifi list. network is connecting");
					}
				}
			} else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				log.debug(TAG,
						"initWifiBroadcastReceiver.onReceive: got SCAN_RESULTS_AVAILABLE_ACTION mContinueScanning? "
								+ (HotspotDetailsActivity.this.continueScanning ? "YES"
								: "NO"));
				wifiEnabled = true;
				showWifiList();
				if (continueScanning) {
					Runnable scheduleNextWifiScan = new Runnable() {
						@Override
						public void run() {
							delay(3000L);
							log.debug(TAG, "broadcast receiver: scan again");
							boolean scanRequested = wifiManager.startScan();
							log.debug(TAG, "broadcast receiver: scan requested? " + scanRequested);
						}
					};
					new Thread(scheduleNextWifiScan).start();
				}
			}
		}
	}

	/**
	 * A failed unregister is ignored and leaves the field set, so a later call tries again; on
	 * success the field is cleared so repeat calls do nothing.
	 */
	private void removeWifiReceiver() {

		log.info(TAG, "removeWifiBroadcastReceiver: mWFBroadcastReceiver="
				+ this.wifiReceiver);
		if (this.wifiReceiver != null) {
			try {
				log.debug(TAG, "removeWifiBroadcastReceiver: unregisterReceiver "
						+ this.wifiReceiver);
				unregisterReceiver(this.wifiReceiver);
				this.wifiReceiver = null;
			} catch (Exception e) {
			}
		}
	}

	private void prepareScreen() {
	}

	/**
	 * Scales the view on both axes from 0 to 1.2 and back to 1.0 over 400 ms, with the new text
	 * set just before the animation starts.
	 */
	private void animateStatusText(final TextView view, String text) {
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setDuration(400);
		animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
		ArrayList<Animator> animatorList = new ArrayList<>();

		ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "ScaleX", new float[] { 0.0f, 1.2f, 1.0f });
		animatorList.add(scaleX);
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "ScaleY", new float[] { 0.0f, 1.2f, 1.0f });
		animatorList.add(scaleY);
		animatorSet.playTogether(animatorList);
		view.setVisibility(View.VISIBLE);
		view.setText(text);
		animatorSet.start();
	}

	void setStatusText(String status) {

		this.statusText.setVisibility(View.VISIBLE);
		this.statusText.setText(status);
	}

	/**
	 * Shows the status with the Wi-Fi signal icon on the left, 20 pixels from the text.
	 */
	void setStatusIconText(String status, int r_id) {

		TextView statusTextView = (TextView) findViewById(r_id);
		statusTextView.setCompoundDrawablePadding(20);
		statusTextView.setCompoundDrawables(IconLoader.loadDrawable(this, R.xml.ic_wifi_signal), null, null, null);
		statusTextView.setVisibility(View.VISIBLE);
		statusTextView.setText(status);
	}

	/**
	 * active is the state the caller expects; when hotspotEnabled differs, the enabling or
	 * disabling text wins. Example: sender with a non-Android peer and hotspot off first gets the
	 * not-enabled text, then hotspot_enabling because false differs from true. A sender on a
	 * third-party network always shows the connected-to text. The posted block then animates the
	 * enabled state, shows the wait text when not enabled and not on third-party Wi-Fi, or, for a
	 * receiver on third-party Wi-Fi, shows the welcome text and the connected SSID.
	 */
	private void updateHotspotStatus(final boolean active) {
		// The status view is looked up and styled outside the runnable, so the posted code uses
		// the view current at call time.
		statusText = textHelper.styleTextView(findViewById(R.id.hotspotStatus), TextStyles.REGULAR);
		uiHandler.post(new Runnable() {

			@Override
			public void run() {

				String status;
				if (HotspotDetailsActivity.this.transferType == 0) {

					status = getString(R.string.hotspot_select);// "Sender Mode"

					if (HotspotDetailsActivity.this.peerType != 1) {
						status = HotspotDetailsActivity.this.hotspotEnabled
								? hotspotDetailsText()
								: getString(R.string.hotspot_not_enabled);// "Sender Mode hotspot offline"
						if (HotspotDetailsActivity.this.hotspotEnabled != active) {
							status = getString(active ? R.string.hotspot_enabling
									: R.string.hotspot_disabling);// "Sender Mode hotspot disabling"
						}
					}

					if (HotspotDetailsActivity.this.connectedToThirdParty) {
						status = getString(R.string.connected_to_Wifi, networkSsid);
						setStatusIconText(status, R.id.instruction);
					}

					getResources().getColor(R.color.red);
				} else if (HotspotDetailsActivity.this.transferType == 1) {

					if (HotspotDetailsActivity.this.hotspotEnabled) {
						status = (HotspotDetailsActivity.this.peerType == 1) ? getHotspotDisplayName() : getHotspotDisplayName();
					} else {
						status = getString(R.string.hotspot_select);// "Receiver Mode";
					}
					if (HotspotDetailsActivity.this.hotspotEnabled != active) {
						status = getString(active ? R.string.hotspot_enabling
								: R.string.hotspot_disabling);// "Receiver Mode Hotspot disabling"
					}

					showEnableAgainView();
					getResources().getColor(R.color.orange);
				} else {
					status = null;
				}
				log.debug(TAG, "addHotspotStatusTextView: " + status);
				Spannable spannable = textHelper.formatText(status, 0, 0, 0.9f);

				// An enabled hotspot also clears hotspotNotRequired before showEnableAgainView,
				// which hides the settings link again.
				if (HotspotDetailsActivity.this.hotspotEnabled) {
					animateStatusText(
							HotspotDetailsActivity.this.statusText,
							spannable.toString());
					if (transferType != 0) {
						updateActionBar(1, getString(R.string.hotspot_enabled));
					}
					if (waitSlider != null && peerType != 1) {
						waitSlider.setText(spannable);
					}

					TextView textView = (TextView) findViewById(R.id.instruction);
					textView.setCompoundDrawablePadding(10);

					textView.setCompoundDrawables(IconLoader.loadDrawable(HotspotDetailsActivity.this, R.xml.ic_wifi_signal), null, null, null);
					animateStatusText(textView, spannable.toString() + " CREATED ");
					hotspotNotRequired = false;
					showEnableAgainView();
				} else if (!connectedToThirdParty) {
					if (waitSlider != null && peerType != 1) {
						waitSlider.setText(getString(R.string.creating_hotspot_wait_text));
					}
				} else if (transferType == 1) {
					updateActionBar(1, "Waiting For Sender");
					String textfromwelcome = JioReplicationEngine.getWelcomeText();
					Spannable welcomeSpannable = textHelper.formatText(textfromwelcome, 0, 0, 0.9f);
					setStatusText(welcomeSpannable.toString());
					String status1 = getString(R.string.connected_to_Wifi,
							networkSsid);
					setStatusIconText(status1, R.id.wifi_info_receiver);
				}
			}

		});
	}

	/**
	 * The link opens the system tether settings by explicit class name in a new task; if no such
	 * activity exists the error is only logged. It is visible only when hotspot creation was
	 * declined and no third-party network is in use.
	 */
	void showEnableAgainView() {
		TextView enableAgain = textHelper.styleTextView(findViewById(R.id.enable_hotspot_again),
				TextStyles.REGULAR);
		String linkText = getResources().getString(R.string.enable_hotspot_message, "GO TO SETTINGS");
		enableAgain.setText(textHelper.formatText(linkText, TextStyles.HIGHLIGHT, 1, 0.9f));
		enableAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = JioSwitchApplication.getAppContext();
				Intent tetherSettings = new Intent();
				tetherSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				tetherSettings.setClassName("com.android.settings", "com.android.settings.TetherSettings");
				try {
					context.startActivity(tetherSettings);
				} catch (ActivityNotFoundException e) {
					log.debug(TAG, "enableAgain: " + e.toString());
				}
			}
		});
		if (hotspotNotRequired && !connectedToThirdParty) {
			enableAgain.setVisibility(View.VISIBLE);
		} else {
			enableAgain.setVisibility(View.INVISIBLE);
		}
	}

	private String hotspotDetailsText() {
		return getString(R.string.hotspot_details, hotspotName);
	}

	/**
	 * An Android peer's name goes through getWifiSsidInfo with false; any other peer type shows
	 * the stored name unchanged, and a null name with an Android peer gives an empty string.
	 */
	private String getHotspotDisplayName() {

		String displayValue = "";
		if (peerType == 1) {
			if (hotspotName != null) {
				displayValue = JioSwitchApplication.getWifiSsidInfo(hotspotName, false);
			}
		} else {
			displayValue = hotspotName;
		}
		return displayValue;
	}

	/**
	 * Senders never start discovery here; for other transfer types the discovering flag lets
	 * startDiscovery run once until it is cleared.
	 */
	void lookForDevices() {

		log.warn(TAG, "lookForDevices: DISCOVERY mTransferType=" + transferType);
		if (transferType != 0) {
			log.warn(TAG, "lookForDevices: DISCOVERY .. looking already? " + discovering);
			if (!discovering) {
				discovering = true;
				CoreConnectionManager.getInstance().startDiscovery();
				log.debug(TAG, "lookForDevices: DISCOVERY looking");
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// BEGIN: DeviceSelectListener
	// ////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onDeviceSelected(PeerDevice device) {

		// Voice feedback depends on the selected device platform. Setting peerDevice means
		// onContinueClicked takes its connect branch for an unconnected device instead of opening
		// the nearby-devices screen.
		log.warn(TAG, "onDeviceSelected: " + device);
		feedbackPlayer
				.playFeedback(
						device.isAndroid() ? getResources()
								.getStringArray(R.array.ss_android_button)
								: getResources().getStringArray(
										R.array.ss_ios_button),
						getApplicationContext());
		this.peerDevice = device;
		this.selectedDevice = device;
		onContinueClicked();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// END: DeviceSelectListener
	// ////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Shows the OTG menu item when the peer is an Android device.
	 *
	 * @param menu
	 */
	void addOtgMenuItem(Menu menu) {
		// Only an Android peer gets the OTG item; its title depends on whether this side sends or
		// receives.
		if (peerType != 1) {
			log.debug(TAG, "addOTGButton: not an Android device so don't show the OTG option");
		} else {
			MenuItem item = menu.findItem(R.id.action_otg);
			log.warn(TAG, "addOTGMenuItem: menuItem = " + item);
			if (item != null) {
				boolean isSender = transferType == 0;
				int titleId = isSender ? R.string.menu_option_otg_send : R.string.menu_option_otg_receive;

				item.setTitle(titleId);
				item.setVisible(true);
			}
		}
	}

	private void addTptWifiMenuItem(Menu menu) {

		// The third-party Wi-Fi item is shown for every role and peer type.
		MenuItem item = menu.findItem(R.id.action_tpt_wifi);
		log.warn(TAG, "addTPTWiFIMenuItem: menuItem = " + item);
		if (item != null) {

			int titleId = R.string.menu_option_tpt_wifi;
			item.setTitle(titleId);
			item.setVisible(true);
		}
	}

	/**
	 * getUsbModes returns a bit set; a sender checks bit value 2 and any other transfer type bit
	 * value 1. Example: mode 3 supports both roles, mode 1 only the non-sender role. Feedback
	 * naming the result is played on every call.
	 */
	public boolean checkOtgSupported() {

		boolean isSupported;
		int mode = UsbService.getUsbModes(getPackageManager());
		int messageId;

		if (transferType == 0) {
			isSupported = (mode & 2) == 2;
			messageId = isSupported ? R.array.otg_accessory_supported
					: R.array.otg_accessory_not_supported;
		} else {
			isSupported = (mode & 1) == 1;
			messageId = isSupported ? R.array.otg_host_supported
					: R.array.otg_host_not_supported;
		}

		feedbackPlayer.playFeedback(getResources().getStringArray(messageId),
				getApplicationContext());
		return isSupported;
	}

	/**
	 * Reads the picture id from the selected network's name to get its
	 * password and connects to that network.
	 */
	void connectToSelectedNetwork() {
		// startTime keys the wait dialog so the matching hideWaitDialog calls close it. The second
		// |-separated field of getWifiSsidInfo's result must parse as an int picture index; for a
		// value like a|3 the password for picture 3 is used. A missing field or parse error lands
		// in the catch and reports failure. On a successful join, replication starts and
		// getValidPeer waits up to about two seconds for a matching peer; mConnectingToDevice lets
		// only one connectToDevice call run.
		final long startTime = System.currentTimeMillis();
		networkSsid = this.selectedNetwork == null ? null
				: this.selectedNetwork.getSsid();
		log.debug(TAG, "connectToSelectedNetwork: turnOnPleaseWait [" + startTime + "]");
		showWaitDialog(startTime);
		mConnectingToDevice.set(false);
		log.debug(TAG, "connectToSelectedNetwork: network=" + networkSsid);
		try {
			if (networkSsid == null) {
				log.info(TAG, "connectToSelectedNetwork: SSID=" + networkSsid
						+ " - send selected picture id to peer");
				showConnectionFailed();
			} else {
				// get picture from the network name
				String wifiSSIDPictureIndex = JioSwitchApplication
						.getWifiSsidInfo(networkSsid, true);
				String[] values = wifiSSIDPictureIndex.split("\\|");
				log.debug("connectToSelectedNetwork: PictureIndex= ", values[1]);
				String password = PicturePasswords.getPasswordForPicture(
						Integer.parseInt(values[1]));
				log.debug(TAG, "we need to connect to get a peerId");
				// A false return means the connection request was not made, so the failure is
				// handled at once instead of waiting for a callback.
				if (!HotspotController.getInstance().connectToNetwork(networkSsid, password, new HotspotController.ConnectListener() {

					@Override
					public void onConnected(boolean connected) {

						if (connected) {
							startReplicationService();
							JioSwitchApplication.resetTransferState();
							log.debug(TAG, "connectToSelectedNetwork: HotspotNetworkController.onConnected: we are now connected to wifi hotspot "
									+ HotspotDetailsActivity.this.networkSsid);
							PeerDevice validPeer = getValidPeer();
							if (validPeer != null) {
								log.debug(
										TAG,
										"connectToSelectedNetwork: HotspotNetworkController.onConnected: mConnectingToDevice? "
												+ HotspotDetailsActivity.this.mConnectingToDevice);
								if (!HotspotDetailsActivity.this.mConnectingToDevice.getAndSet(true)) {
									connectToDevice(validPeer);
								}
							} else {
								hideWaitDialog(startTime);
								log.warn(TAG, "connectToSelectedNetwork: HotspotNetworkController.onConnected: THERE ARE NO VALID PEERS FOR THIS NETWORK - NEED TO WAIT FOR ONE TO BE ADVERTISED");
							}
						} else {
							hideWaitDialog(startTime);
							log.warn(TAG, "connectToSelectedNetwork: HotspotNetworkController.onConnected: pictureSelected FAILED");
							showConnectionFailed();
						}
					}

					@Override
					public void onError(String error) {
						hideWaitDialog(startTime);
						log.warn(TAG, "connectToSelectedNetwork: HotspotNetworkController.onError: connectToSelectedNetwork FAILED - problem with connection");
						showConnectionFailed();
					}
				})) {
					hideWaitDialog(startTime);
					log.warn(TAG, "connectToSelectedNetwork: PROBLEM connecting to wifi " + networkSsid);
					showConnectionFailed();
				}
			}
		} catch (Exception e) {
			showConnectionFailed();
			log.debug(TAG, "connectToSelectedNetwork" + e.toString());
		}
	}

	/**
	 * Already-connected devices are skipped. A device without a peer id gets its hash code as one,
	 * so peerId and the later transfer extras are never null here. The result comes back through
	 * onDeviceConnectionUpdate.
	 */
	protected void connectToDevice(PeerDevice device) {

		if (device == null) {
			log.warn(TAG, "connectToDevice: CANNOT CONNECT TO NULL DEVICE");
		} else {
			boolean connected = device.isConnected();
			log.debug(TAG, "connectToDevice: peer device: " + device.getName() + " [" + device.getServiceName() + "] connected already? " + connected);
			if (!connected) {
				log.debug(TAG, "connectToDevice: peer device: " + device);
				String mPeerId = device.getPeerId();
				if (mPeerId == null) {
					device.setPeerId(String.valueOf(device.hashCode()));
					mPeerId = device.getPeerId();
				}
				peerId = mPeerId;
				this.selectedDevice = device;
				this.peerDevice = device;
				CoreConnectionManager.getInstance().connectToDevice(device);
			}
		}
	}

	/**
	 * Polls the connection manager up to 10 times with 200 ms pauses, so it can block the calling
	 * thread for about 2000 ms, then returns the first device isValidPeer accepts or null. An
	 * interrupt only skips the current pause.
	 */
	private PeerDevice getValidPeer() {

		ArrayList<PeerDevice> peerDevices = null;
		log.debug(TAG, "getValidPeer: peerDevices=" + peerDevices);
		for (int i = 0; i < 10; i++) {
			try {
				peerDevices = CoreConnectionManager.getInstance().getPeerDevices();
				log.debug(TAG, "getValidPeer: peerDevices=" + peerDevices);
				if (peerDevices != null && peerDevices.size() > 0) {
					break;
				}
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (peerDevices != null) {
			for (PeerDevice device : peerDevices) {
				boolean isValidpeer = isValidPeer(device);
				log.debug(TAG, "getValidPeer: " + device + " is a valid device on this network? " + ((isValidpeer) ? "YES" : "NO"));
				if (isValidpeer) {
					return device;
				}
			}
		}
		return null;
	}

	/**
	 * A device needs a service name. A device with a group owner is always valid; otherwise the
	 * hotspot name, or failing that the network SSID, must end with the service name. Example:
	 * hotspot name NAME-123 and service name 123 is valid, service name 456 is not.
	 */
	boolean isValidPeer(PeerDevice device) {

		boolean valid;
		log.info(TAG, "isValidPeer mHotspotName=" + this.hotspotName + ", mSSID=" + networkSsid + ", peerDevice=" + device);

		if (device == null) {
			valid = false;
		} else {
			String devicePeerId = device.getServiceName();
			if (devicePeerId == null) {
				valid = false;
			} else {
				if (device.getGroupOwner() != null) {
					valid = true;
				} else if (this.hotspotName != null) {
					valid = hotspotName.endsWith(devicePeerId);
				} else if (networkSsid != null) {
					valid = networkSsid.endsWith(devicePeerId);
				} else {
					valid = false;
				}
			}
		}
		return valid;
	}

	@Override
	public void onPictureMatchingStart(String peerId) {
		// The incoming peer id is stamped onto the current peer device before it is put into the
		// extras for the picture matching screen, together with the transfer type and this
		// screen's intent as return target.
		log.warn(TAG, "receivedPictureMatchingStart(" + peerId + ")");

		setPeerId(peerId);
		log.warn(TAG, "receivedPictureMatchingStart(" + peerId + ") now mAllJoynPeerDevice="
				+ this.peerDevice);
		Bundle bundle = getExtrasBundle();
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putInt("com.zenlerio.jio.jioswitch.transfer_type", transferType);
		bundle.putParcelable("com.zenlerio.jio.jioswitch.target_device", this.peerDevice);
		bundle.putParcelable("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
		Intent intent = new Intent(this, PictureMatchingActivity.class);
		intent.putExtras(bundle);
		log.debug(TAG, "receivedPictureMatchingStart: goto picture matching screen");
		launchScreen(intent, true);
	}

	@Override
	public void onPeerEvent(String peerId, int eventId) {
	}

	private void setPeerId(String peerId) {
		// Ignored unless both a current peer device and an id exist.
		if (peerDevice != null && peerId != null) {
			peerDevice.setPeerId(peerId);
		}
	}

	@Override
	public void onConnectionConfirmed() {
		// mConnectingToDevice is cleared so a later attempt can run; the transfer screen is
		// launched after 1000 ms, then the connection state is reset and transfer opened for the
		// selected device.
		log.info(TAG, "receivedConfirmedConnection: mConnectedToDevice=" + connectedToDevice + ", peerId=" + peerId + ", mPictureSelected=" + pictureIndex);
		connectedToDevice = peerId != null;
		// just in case we are on the sender side we need to reset mConnectingToDevice
		mConnectingToDevice.set(false);

		feedbackPlayer.playFeedback(getResources()
						.getStringArray(
								connectedToThirdParty ? R.array.transfer_mode_other_wifi
										: R.array.transfer_mode_hotspot),
				getApplicationContext());
		log.debug(TAG, "receivedConfirmedConnection: show mode showLightTransferScreen");
		showLightTransferScreen(peerId, 1000L);
		JioSwitchApplication.resetConnectionState();
		openTransferFor(selectedDevice);
	}

	private void showLightTransferScreen(String peerId, long delay) {
		log.debug(TAG, "showLightTransferScreen(" + peerId
				+ "," + delay + ") mTransferType=" + transferType);
		// A receiver goes to ReceiverListMergeClassesActivity and a sender to
		// SenderTransferPrepareActivity; any other transfer type is only logged.
		if (transferType == 1) {
			launchTransferScreen(ReceiverListMergeClassesActivity.class, peerId, delay);

		} else if (transferType == 0) {

			launchTransferScreen(SenderTransferPrepareActivity.class, peerId, delay);

		} else {
			log.warn(TAG, "showLightTransferScreen: Transfer Type unknown: " + transferType);
		}
	}

	/**
	 * Adds peer type, target id, the third-party flag and the return intent to any existing
	 * extras; resume and transfer type are set on the intent directly.
	 */
	private void launchTransferScreen(Class<?> clas, String peerId, long delay) {
		log.debug(TAG, "launchTransferScreen: peerId=" + peerId + ", mPeerType="
				+ peerType + ", delay=" + delay);
		Bundle extras = getExtrasBundle();
		if (extras == null) {
			extras = new Bundle();
		}

		extras.putInt("com.zenlerio.jio.jioswitch.peer_type", peerType);
		extras.putString("com.zenlerio.jio.jioswitch.target_device_id", peerId);
		extras.putBoolean("com.zenlerio.jio.jioswitch.is_using_third_party_wifi", connectedToThirdParty);
		extras.putParcelable("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());

		Intent intent = new Intent(this, clas);
		intent.putExtra("com.zenlerio.jio.jioswitch.transfer_resume", transferResume);
		intent.putExtra("com.zenlerio.jio.jioswitch.transfer_type", transferType);
		intent.putExtras(extras);
		log.debug(TAG, "launchTransferScreen " + clas);
		launchScreen(intent, true, delay);
	}

	/**
	 * Passes the picture id, which is still -1 if turnOnHotspot never read it, so the
	 * nearby-devices screen receives that value.
	 */
	private void showNearbyDevices() {
		Bundle extras = getExtrasBundle();
		if (extras == null) {
			extras = new Bundle();
		}
		log.warn(TAG, "showNearByDevicesActivity: mPictureId=" + pictureId);
		extras.putInt("com.zenlerio.jio.jioswitch.picture.matching.show.picture", pictureId);
		extras.putInt("com.zenlerio.jio.jioswitch.transfer_type", transferType);
		extras.putParcelable("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());

		Intent intent = new Intent(this, JioNearByDevicesActivity.class);
		intent.putExtras(extras);
		launchScreen(intent, true);
	}

	// //////////////////////////////////////////////////////////////////////////
	// BEGIN: ButtonEventListener
	// //////////////////////////////////////////////////////////////////////////

	@Override
	public void onButtonPressed(Button button) {
		// Dispatches on the button's tag, a string resource id. Both connection-loss OK and
		// not-supported dismiss the hotspot dialog, mark hotspot creation as not required and open
		// third-party Wi-Fi; cancel marks it not required and refreshes status; failure retries
		// the hotspot; unmatched tags go to the superclass.
		int tag = getButtonTag(button);

		log.debug(TAG, "onButtonPressed: sender " + button + " tag " + tag);
		switch (tag) {
			case R.string.button_cancel:
			case R.string.button_ok:
			case R.string.exit_confirm_no:
				// destroy the alert and do nothing
				log.debug(TAG, "onButtonPressed: do nothing just close the dialog");
				break;
			case R.string.dialog_connection_loss_ok_button:
				log.debug(TAG, "onButtonPressed.connection_loss_ok_button");
				if (HotspotDetailsActivity.this.hotspotDialog != null) {
					hotspotNotRequired = true;
					HotspotDetailsActivity.this.hotspotDialog.autoDismiss = true;
					HotspotDetailsActivity.this.hotspotDialog.dismiss();
				}
				gotoThirdPartyWifi();
				break;
			case R.string.dialog_hotspot_cancel_button:
				log.debug(TAG, "onButtonPressed: cancel Hotspot creation");
				hotspotNotRequired = true;
				hotspotEnabling = false;
				updateHotspotStatus(true);
				break;
			case R.string.dialog_hotspot_failure_button:
				log.debug(TAG, "onButtonPressed.dialog_hotspot_failure_button");
				initScreen();
				turnOnHotspot(); // Retry turning on hotspot
				break;
			case R.string.dialog_hotspot_not_supported_button: {
				log.debug(TAG, "onButtonPressed.dialog_hotspot_not_supported_button"
						+ ": sHotspotSupported=" + hotspotSupported
						+ ", mHotspotEnabled=" + this.hotspotEnabled);
				String preferredSsid = JioSwitchApplication
						.getStringPreference("com.zenlerio.jio.jioswitch.preferred_box_ssid",
								null);

				log.debug(TAG, "onButtonPressed.dialog_hotspot_not_supported_button"
						+ ": preferredSSID=" + preferredSsid);

				if (HotspotDetailsActivity.this.hotspotDialog != null) {
					hotspotNotRequired = true;
					HotspotDetailsActivity.this.hotspotDialog.autoDismiss = true;
					HotspotDetailsActivity.this.hotspotDialog.dismiss();
				}

				// Call the third party wifi activity event
				gotoThirdPartyWifi();
				break;
			}
			case R.string.launch_location_source_settings:
				log.debug(TAG, "location_required_message");
				startLocationSettings();
				break;
			default:
				super.onButtonPressed(button);
				break;
		}
	}
	// ////////////////////////////////////////////////////////////////////////
	// END: ButtonEventListener
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public void onTransferSelected(int transferTypeSenderReceiver, int selectedPeerType, long delay) {
		showTransferScreen(transferTypeSenderReceiver, selectedPeerType, delay);
		showTransferScreen(transferTypeSenderReceiver, selectedPeerType);
	}

	@Override
	protected void addListeners() {
		log.debug(TAG, "addListeners sHotspotSupported? " + hotspotSupported
				+ ", transfer type: " + transferType);
		final CoreConnectionManager connectionManager = CoreConnectionManager.getInstance();
		connectionManager.addEventListener(this);
		connectionManager.addPairingListener(this);
		if (hotspotSupported) {
			log.debug(TAG, "addListeners registerWifiAPBroadcastReceiver");
			registerWifiApReceiver();
		} else {
			setHotspotUiEnabled(true);
		}
	}

	/**
	 * Only removes the Wi-Fi scan receiver; CoreConnectionManager listeners stay registered.
	 */
	protected void clearSelectedListener() {
		log.info(TAG, "clearSelectedListener");
		removeWifiReceiver();
	}

	@Override
	protected void clearListeners() {
		log.info(TAG, "clearListeners");
		final CoreConnectionManager connectionManager = CoreConnectionManager.getInstance();
		connectionManager.removePairingListener(this);
		connectionManager.removeEventListener(this);

		removeWifiReceiver();
		unregisterListeners();
		releaseResources();
	}

	@Override
	protected Fragment getDialogFragment() {
		return null;
	}

	@Override
	public void onDevicePresenceUpdate(PeerDevice device) {

		// An invalid transport shows the update dialog. Receivers otherwise ignore presence
		// updates. A sender skips itself and devices that fail isValidPeer, refreshes the list for
		// an iOS peer or on third-party Wi-Fi, and connects automatically only for an Android peer
		// on its own network, with mConnectingToDevice admitting one attempt. iOS devices wait for
		// a pick from the list.
		log.debug(TAG, "PGM devicePresenceUpdate: " + device + " mIsVisible:" + this.visible);

		if (!isValidTransport(device)) {
			log.warn(TAG, "devicePresenceUpdate: ... THIS IS NOT A VALID TRANSPORT .. is app up-to-date?");
			showInvalidTransportDialog();
		} else if (!isReceiver()) {
			// check to see if this is one of our selected list
			if (device.equals(CoreConnectionManager.getLocalDevice())) {
				log.info(TAG, "devicePresenceUpdate: ignore updates about ourselves");
			} else if (!isValidPeer(device)) {
				log.info(TAG, "devicePresenceUpdate: " + device + " is not a valid peer on this network " + this.networkSsid);
			} else {
				if (this.peerType != 1 || connectedToThirdParty) {
					showDeviceList();
				}
				if (!isValidTransport(device)) {
					log.warn(TAG, "devicePresenceUpdate: ... THIS IS NOT A VALID TRANSPORT .. is app up-to-date?");
					showInvalidTransportDialog();
				} else if (transferType == 0) {
					// make sure that we are only connecting on one thread
					log.debug(TAG, "devicePresenceUpdate: try to connect to device " + device);
					if (this.peerType == 1 && !connectedToThirdParty) {
						if (!mConnectingToDevice.getAndSet(true)) {
							connectToDevice(device);
						}
					} else {
						log.debug(TAG, "devicePresenceUpdate: iOS device detected " + device);
					}
				} else {
					log.warn(TAG, "devicePresenceUpdate: we only connect from SENDER");
				}
			}
		}
	}

	@Override
	public void onDeviceConnectionUpdate(PeerDevice device) {

		log.debug(
				TAG,
				"deviceConnectionUpdate: updated device: " + device + ", this device: "
						+ CoreConnectionManager.getLocalDevice());

		String peerId = device == null ? null : device.getPeerId();
		log.debug(TAG, "deviceConnectionUpdate: peerId=" + peerId);

		log.debug(TAG,
				"deviceConnectionUpdate: is the hotspot actually enabled? "
						+ hotspotEnabled);

		mConnectingToDevice.set(false);
		if (device == null) {
			log.warn(TAG, "deviceConnectionUpdate: PEER IS NOT CONNECTED");
			showConnectionFailed();
		} else if (!isValidTransport(device)) {
			log.debug(TAG,
					"deviceConnectionUpdate: this peer is out of date don't connect - dialog should already be displayed");
		} else if (!isValidPeer(device)) {
			log.warn(TAG, "deviceConnectionUpdate:" + device
					+ " is not a valid peer on this network " + this.networkSsid);
		} else {
			log.debug(TAG, "deviceConnectionUpdate: connected device peer id is "
					+ peerId);

			if (peerId == null) {
				connectedToDevice = false;
				log.warn(TAG,
						"deviceConnectionUpdate: CANNOT CONTINUE - PEER IS DISCONNECTED");
				long startTime = System.currentTimeMillis();
				log.warn(TAG, "deviceConnectionUpdate: turnOffPleaseWait ["
						+ startTime + "]");
			} else {
				connectedToDevice = true;
				if (transferType == 0) {
					log.debug(TAG,
							"deviceConnectionUpdate: on sender - if null we failed to connect to the group?");
					long startTime = System.currentTimeMillis();
					log.warn(TAG, "deviceConnectionUpdate: turnOffPleaseWait ["
							+ startTime + "]");
				} else {// It is receiver
					this.peerId = peerId;
					this.selectedDevice = device;
					// We now have the valid peer
					this.peerDevice = device;
					if (device.isAndroid()) {
						peerType = 1;
					} else {
						peerType = 2;
					}

					log.debug(TAG, "deviceConnectionUpdate: signal peer to confirm connection");
					signalPeerToConfirm(device);

					onConnectionConfirmed();
				}
			}
		}
	}

	/**
	 * Only logs and dismisses the connection dialog; the screen state is left unchanged.
	 */
	void showConnectionFailed() {

		long startTime = System.currentTimeMillis();
		log.warn(TAG, "showConnectionFailedDialog: turnOffPleaseWait ["
				+ startTime + "]");
		// dismiss any connection progress dialog
		dismissConnectionDialog();
	}

	/**
	 * confirmConnection runs on its own named thread so the connection callback returns without
	 * waiting for it.
	 */
	private void signalPeerToConfirm(final PeerDevice empDevice) {

		Runnable confirmConnection = new Runnable() {
			@Override
			public void run() {
				log.info(TAG, "signalPeerToConfirmConnection(" + String.valueOf(empDevice)
						+ "): completeConnectionToDevice");
				CoreConnectionManager.getInstance().confirmConnection();
			}
		};
		Thread thread = new Thread(confirmConnection);
		thread.setName("CONFIRM CONNNECTION");
		thread.start();
	}

	private boolean isReceiver() {

		return transferType == 1;
	}

	private boolean isSender() {

		return transferType == 0;
	}

	/**
	 * The Wi-Fi monitor is off when disabled in settings or when sending over a third-party
	 * network; a receiver on third-party Wi-Fi keeps it. Example: transferType 0 with
	 * connectedToThirdParty true gives startWifi false.
	 */
	void startReplicationService() {
		log.warn(TAG, "startReplicationService");
		int ownPictureIndex = getPictureCode();
		// no wifi monitor when it is disabled or when sending over a third party network
		final boolean startWifi = !(isWifiMonitorDisabled()
				|| (connectedToThirdParty && transferType == 0));
		log.debug(TAG, "startReplicationService() withWifiMonitor " + startWifi);
		ComponentName cn = JioSwitchApplication.startReplicationService(ownPictureIndex, true, startWifi);
		log.info(
				TAG,
				"startReplicationService: HotspotNetworkController.onConnected: replication service started? "
						+ ((cn == null) ? "NO" : "YES"));
	}

	/**
	 * Android peers use the Android naming and every other peer type the iOS naming; own is passed
	 * through unchanged.
	 */
	protected String getHotspotName(boolean own) {

		String name;
		if (peerType == 1) {
			name = JioReplicationEngine.getAndroidHotspotName(own);
		} else {
			name = JioReplicationEngine.getIosHotspotName(own);
		}
		return name;
	}

	/**
	 * Ends the scan loop first. A receiver only logs. A sender with no device and no selected
	 * device hotspot clears listeners, starts replication and opens the nearby-devices screen. A
	 * sender with an unconnected device sets peerType from its platform and connects once, guarded
	 * by mConnectingToDevice. Otherwise an Android peer stops scanning and joins the selected
	 * network.
	 */
	protected void onContinueClicked() {
		this.continueScanning = false;

		log.debug(TAG, "mContinueButton.onClick");

		log.debug(TAG, "mContinueButton.onClick: mTransferType=" + transferType);
		if (transferType == 1) {
			log.debug(TAG, "mContinueButton.onClick: mHotspotEnabled? "
					+ hotspotEnabled);
		} else {
			log.debug(TAG, "mContinueButton.onClick: mAllJoynPeerDevice="
					+ this.peerDevice + ", mSelectedNetwork=" + this.selectedNetwork);
			if (this.peerDevice == null
					&& (this.selectedNetwork == null || !selectedNetwork
							.isDeviceHotspot())) {
				// show the list of devices
				clearListeners();
				startReplicationService();
				log.debug(TAG, "mContinueButton.onClick: select a device now");
				showNearbyDevices();
			} else if (this.peerDevice != null && !this.peerDevice.isConnected()) {
				log.warn(TAG, "mContinueButton.onClick: connect to group " + peerDevice.getGroupName());

				if (!mConnectingToDevice.getAndSet(true)) {
					if (selectedDevice.isAndroid()) {
						peerType = 1;
					} else {
						peerType = 2;
					}
					connectToDevice(selectedDevice);
				}
			} else if (this.peerType == 1) {
				// hide scanning in progress
				clearSelectedListener();
				// connect to selected network
				connectToSelectedNetwork();
			}
		}
	}

	@Override
	public void onProgressChanged(int progress) {
	}

	// ////////////////////////////////////////////
	// Section: Marshmallow permissions handling
	// ////////////////////////////////////////////
	/**
	 * Request the base permissions needed before handling a share intent.
	 */
	@SuppressLint("InlinedApi")
	protected void requestBasePermissions() {
		// Asks only for what is missing: coarse location, plus external storage read from API 16.
		// Missing permissions go to the system dialog with code 100; if nothing is missing,
		// checkLocationEnabled continues the share.
		if (needsPermissionCheck()) {
			permissionList = new ArrayList<>();
			ArrayList<String> basePermissions = new ArrayList<>();
			basePermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				basePermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			String[] permissionsRequired = getMissingPermissions(basePermissions);
			if (permissionsRequired.length > 0) {
				log.info(TAG,
						"checkPermissions: we require " + permissionsRequired.length
								+ " permissions");
				requestRuntimePermissions(permissionsRequired, 100);
			} else {
				checkLocationEnabled();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		// Each permission is paired with its grant result by index; only code 100 is handled, used
		// by both requestBasePermissions and checkPermissionsAsync.
		switch (requestCode) {
		case 100: {
			for (int ii = 0; ii < permissions.length; ii++) {
				String permission = permissions[ii];
				int grantResult = grantResults[ii];
				switch (permission) {
				case Manifest.permission.READ_EXTERNAL_STORAGE:
					handleStoragePermissionResult(grantResult);
					break;
				case Manifest.permission.ACCESS_COARSE_LOCATION:
					handleLocationPermissionResult(grantResult);
					break;
				default:
					break;
				}
			}
			break;
		}
		default:
			break;
		}
		log.info(TAG, "onRequestPermissionsResult: permissions: " + Arrays.toString(permissions));
		log.info(TAG, "onRequestPermissionsResult: grantResults: " + Arrays.toString(grantResults));
	}

	@Override
	protected String[] getMissingPermissions(ArrayList<String> permissions) {
		ArrayList<String> permissionsRequired = new ArrayList<>(permissions.size());
		log.warn(TAG, "getPermissionsRequired: " + permissions);
		for (String permission : permissions) {
			int haveAccess = ContextCompat.checkSelfPermission(this, permission);
			log.warn(TAG, "getPermissionsRequired: hasPermission to " + permission + "? " + ((haveAccess == PackageManager.PERMISSION_GRANTED) ? "YES" : "NO"));
			if (haveAccess != PackageManager.PERMISSION_GRANTED) {
				permissionsRequired.add(permission);
			}
		}
		log.warn(TAG, "getPermissionsRequired: need the following permission .. "
				+ permissionsRequired);
		return permissionsRequired.toArray(new String[permissionsRequired.size()]);
	}

	@Override
	protected void requestRuntimePermissions(String[] permissionsRequired, int requestCode) {
		log.info(TAG, "requestPermissions(" + Arrays.deepToString(permissionsRequired) + "," + requestCode + ")");
		ActivityCompat.requestPermissions(this, permissionsRequired, requestCode);
	}

	/**
	 * A grant continues only if location is also granted. A denial shows a dialog that either
	 * opens the app settings or asks again, plus an error message.
	 */
	private void handleStoragePermissionResult(int grantResult) {

		if (grantResult == PackageManager.PERMISSION_GRANTED) {
			if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				checkLocationEnabled();
			}
		} else {
			// show rationale and app settings link
			showTwoButtonDialog(getString(R.string.read_write_external_storage),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openAppSettings();
				}
					}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestBasePermissions();
				}
					});

			log.warn(TAG, "enforceReadExternalStorage: CANNOT START LOGGING");
			showErrorMessage(R.string.permission_reading_writing_files);
		}
	}

	@Override
	protected void handleLocationPermissionResult(int grantResult) {
		if (grantResult != PackageManager.PERMISSION_GRANTED) {
			log.warn(TAG, "enforceAccessLocation: CANNOT START WIFI");
			showErrorMessage(R.string.permission_access_location);
			// show rationale and app settings link
			showTwoButtonDialog(
					getString(R.string.location_denied_message_shareViaJioSwith),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openAppSettings();
				}
					}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestBasePermissions();
				}
					});
		} else {
			if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				checkLocationEnabled();
			}
		}
	}

	/**
	 * Checks the location and network permissions on a background thread.
	 */
	@SuppressLint("InlinedApi")
	@Override
	protected void checkPermissionsAsync() {
		// The missing-permission check and request run on a new thread; this list asks for coarse
		// location and network-state change rather than storage.
		if (needsPermissionCheck()) {
			permissionList = new ArrayList<>();
			log.info(TAG, "checkPermissions");
			Runnable checkPermissions = new Runnable() {
				@Override
				public void run() {
					ArrayList<String> locationPermissions = new ArrayList<>();
					locationPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
					locationPermissions.add(Manifest.permission.CHANGE_NETWORK_STATE);
					String[] permissionsRequired = getMissingPermissions(locationPermissions);
					if (permissionsRequired.length > 0) {
						log.info(TAG, "checkPermissions: we require " + permissionsRequired.length + " permissions");
						requestRuntimePermissions(permissionsRequired, 100);
					} else {
						checkLocationEnabled();
					}
				}
			};
			new Thread(checkPermissions).start();
		}
	}

	@Override
	protected void checkLocationEnabled() {
		if (needsPermissionCheck()) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			log.debug(TAG, "checkLocationEnabled: locationManager=" + locationManager);
			log.debug(TAG, "checkLocationEnabled: all providers "
					+ locationManager.getAllProviders());
			if (!isLocationEnabled()) {
				promptLocationEnable();
			} else {
				hideLocationPrompt();
				handleShareIntent(getIntent());
			}
		}
	}

	private void startLocationSettings() {
		// The result returns through onActivityResult with request code 101.
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		if (intent != null) {
			startActivityForResult(intent, 101);
			log.debug(TAG, "startLocationSourceSettings: location settings page launched?");
		}
	}

	@Override
	public void onHotspotToggled(boolean p_enabled) {
		updateHotspotToggle(p_enabled);
	}

	@Override
	public void onFileSelectionResult(boolean hasAny) {
		if (hasAny) {
			log.info(TAG, "showSenderListMergeScreen");
			Toast.makeText(this, "Possibly Unsupported File", Toast.LENGTH_LONG).show();
			Intent intent = new Intent(this, SenderListMergeClassesActivity.class);
			intent.putExtra("com.zenlerio.jio.jioswitch.transfer_type", transferType);
			intent.putExtra("com.zenlerio.jio.jioswitch.peer_type", peerType);
			intent.putExtra("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
			launchScreen(intent, true);
		}
	}

	protected void updateProfileName() {
		// A stored profile name wins over the device name, and the result is cut to 20 characters.
		// Example: no stored name and a 25-character device name stores its first 20 characters.
		// The result is saved back and set on the local device, and the picture code is taken from
		// the local device first.
		PeerDevice localDevice = JioReplicationEngine.getLocalDevice();
		String s2 = localDevice.getName();
		setPictureCode(localDevice.getPictureIndex(false));
		String preference3 = JioSwitchApplication.getStringPreference("StoreProfileName", "");
		if (preference3.isEmpty()) {
			if (s2.length() > 20) {
				s2 = s2.substring(0, 20);
			}
		} else {
			if (preference3.length() > 20) {
				s2 = preference3.substring(0, 20);
			} else {
				s2 = preference3;
			}
		}
		JioSwitchApplication.recordStringPreference("StoreProfileName", s2);
		localDevice.setName(s2);
	}

	protected void initHotspotState() {
		// If the hotspot is on when the screen is created it is switched off, so onStart's
		// turnOnHotspot starts a new one unless the controller did not report it active.
		hotspotEnabled = HotspotController.getInstance().isHotspotOn();
		if (hotspotEnabled) {
			disableHotspot();
		}
	}
}
