/*
 * Shows either the nearby device list or the receiving device's details, chosen by the transfer
 * type in the intent extras. onCreate reads the transfer type and pairing style, refreshes the
 * connection status, binds traffic to Wi-Fi and registers this activity as discovery and client
 * listener on the shared JioReplicationClient. clearListeners removes those listeners and the
 * connection listener, and it runs from onPause only when the activity is finishing. Picking a
 * device, unless old-style pairing is on, starts the connection and shows a please-wait indicator.
 * Client callbacks are only logged.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenlerio.jio.jiocore.ClientListener;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.model.TransferProgress;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.fragments.Marker;
import com.zenlerio.jio.jioswitch.ui.fragments.NearbyDevicesListFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.ReceivingDeviceDetailsFragment;

import java.util.ArrayList;

public class JioNearByDevicesActivity extends JioBaseActivity implements JioReplicationClient.ProgressListener, Marker, ClientListener, NearbyDevicesListFragment.DeviceSelectionListener {

	private static final FileLogger logger = FileLogger.getInstance();
	/**
	 * Stays 0, the sending side, when there are no extras or the key is missing, since getInt
	 * defaults to 0.
	 */
	private int transferType;
	/**
	 * When true, onDeviceSelected only records the device and starts no connection.
	 */
	private boolean useOldStylePairing;
	
	public JioNearByDevicesActivity() {
		super("JioNearByDevicesActivity");
	}

	@Override
	protected void clearListeners() {
		logger.info("JioNearByDevicesActivity", "clearListeners");
		JioReplicationClient.getInstance().unsetClientListener(this);
		JioReplicationClient.getInstance().unsetDeviceDiscoveryListener(this);
		unregisterConnectionListener();
	}

	@Override
	protected Fragment createContentFragment() {
		final String platformPrefix = getPeerTypeLabel();
		Fragment fragment;
		// transfer type 0 is the sending side
		if (transferType == 0) {
			// The list fragment always starts from an empty list, so this log prints [].
			ArrayList<PeerDevice> advertisedDevices = new ArrayList<PeerDevice>();
			logger.debug("JioNearByDevicesActivity", "createFragment() advertisedDevices " + advertisedDevices);
			fragment = NearbyDevicesListFragment.newInstance(platformPrefix, advertisedDevices);
		} else {
			fragment = ReceivingDeviceDetailsFragment.newInstance(platformPrefix);
		}
		return fragment;
	}

	@Override
	protected void gotoConnectionControl() {
		final Intent intent = new Intent(JioNearByDevicesActivity.this, WifiConnectionActivity.class);
		// Opens the Wi-Fi screen with its network list shown and open networks marked as not
		// accepted.
		intent.putExtra("SHOW_WIFI_LIST", true);
		intent.putExtra("com.zenlerio.jio.jioswitch.open_networks_accepted", false);
		startNextActivity(intent, false);
	}

	@Override
	public void onButtonPressed(Button button) {
		int tag = getButtonTag(button);
		switch (tag) {
		case R.string.dialog_connection_loss_ok_button:
			gotoConnectionControl();
			break;
		case R.string.dialog_hotspot_failure_button:
			logger.error("JioNearByDevicesActivity", "onButtonPressed: dialog_hotspot_failure_button");
			gotoActivityRestart();
			break;
		default:
			super.onButtonPressed(button);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("JioNearByDevicesActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
		// Any result other than RESULT_OK is ignored, whatever the request code.
		if (resultCode != RESULT_OK) {
			logger.debug("JioNearByDevicesActivity", "onActivityResult user cancelled?");
			return;
		}
		switch (requestCode) {
		// An OK result for request 0, which the log names as the device-connection request, also
		// finishes this activity.
		case 0:
			logger.debug("JioNearByDevicesActivity", "onActivityResult() CONNECT_WITH_DEVICE_REQUEST finish activity");
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		logger.error("JioNearByDevicesActivity", "onBackPressed");
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.info("JioNearByDevicesActivity", "onCreate");
		final Bundle bundle = getIntentExtras();
		if (bundle != null) {
			transferType = bundle.getInt("com.zenlerio.jio.jioswitch.transfer_type");
			useOldStylePairing = bundle.getBoolean("com.zenlerio.jio.jioswitch.old_style_pairing", false);
		}
		logger.debug("JioNearByDevicesActivity", "onCreate: mTransferType=" + transferType + ", mUseOldStylePairing=" + useOldStylePairing);
        // The status is refreshed first so isOnBox below holds the current connection state.
        refreshConnectionStatus();
        logger.error("JioNearByDevicesActivity", "onCreate: if using wifi and if we are >Marshmallow we need to force wifi over mobile data usage");
        enforceWifiBind();
        // Box priority is requested only when the refreshed status shows a box network.
        if (isOnBox) {
        	requestBoxPriority();
        }
		addListeners();
        // RESULT_OK is set at creation, so a plain finish later still reports OK to the caller.
        setResult(RESULT_OK);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		logger.info("JioNearByDevicesActivity", "onDestroy()");
	}

	@Override
	protected void onPause() {
    	super.onPause();
		logger.info("JioNearByDevicesActivity", "onPause()");
		// Listeners are removed only when the activity is finishing; a plain pause, e.g. on
		// leaving for another screen, keeps them registered.
		if (isFinishing()) {
			clearListeners();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		logger.info("JioNearByDevicesActivity", "onResume");
		// A new fragment is built on every resume. When the current one exists but is not visible,
		// nothing is added or replaced, yet the transaction is still committed and pushed to the
		// back stack.
		Fragment fragment = createContentFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (currentFragment == null) {
			fragmentTransaction.add(R.id.fragment_container, fragment);
		} else if (currentFragment.isVisible()) {
			fragmentTransaction.replace(R.id.fragment_container, fragment);
		}
		fragmentTransaction.addToBackStack((String) null);
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void onStart() {
		super.onStart();
		logger.info("JioNearByDevicesActivity", "onStart");
	}

	/**
	 * Client events are only logged; the pairing screens that follow handle the transfer.
	 */
	@Override
	public void onTransferCompleteConfirmed() {
		logger.debug("JioNearByDevicesActivity", "onReady");
	}

	@Override
	public void onShowScreen(int screenType) {
		logger.debug("JioNearByDevicesActivity", "onShowScreen(" + screenType + ")");
	}

	@Override
	public void onPrepareToReceive(TransferProgress setup) {
		logger.debug("JioNearByDevicesActivity", "onPrepareToReceive(" + setup + ")");
	}

	@Override
	public void onTransferComplete() {
		logger.debug("JioNearByDevicesActivity", "onTransferComplete");
	}

	@Override
	public void onTransferCancel() {
		logger.debug("JioNearByDevicesActivity", "onTransferCancel");
	}

	protected void addListeners() {
		JioReplicationClient.getInstance().setDeviceDiscoveryListener(this);
		JioReplicationClient.getInstance().setClientListener(this);
	}

	@Override
	public void onDeviceSelected(PeerDevice selectedDevice) {
		logger.debug("JioNearByDevicesActivity", "onDeviceSelected(" + selectedDevice + ") connect & then change sender to picture pairing list or matching showing grid");
		logger.debug("JioNearByDevicesActivity", "onDeviceSelected: does this device support AllJoyn? " + selectedDevice.isAllJoynCapable());
		// Kept in the inherited peerDevice field even when old-style pairing skips the connection.
		peerDevice = selectedDevice;
		if (!useOldStylePairing) {
			logger.error("JioNearByDevicesActivity", "onDeviceSelected: connect with device " + peerDevice);
			JioReplicationClient.getInstance().connectWithDevice(peerDevice);
			// One timestamp is used for both the log line and turnOnPleaseWait, so the two match.
			long nowInMillis = System.currentTimeMillis();
			logger.error("JioNearByDevicesActivity", "onDeviceSelected: turnOnPleaseWait [" + nowInMillis + "]");
			turnOnPleaseWait(nowInMillis);
		}
	}

}
