/*
 * Shares the app by starting a hotspot and then a local server, and shows the access point name,
 * password, server URL and a QR code. onCreate creates a JioWifiDirectManager with the
 * ShareHandler as its UI handler and starts its peer connection service. The handler turns message
 * 28 into updateAccessPointDetails, which fills the views and creates and starts the
 * AppShareManager once the SSID and IP are both known. stopSharing stops the service and the
 * server, each only if it was created, then finishes; back, the close button and onDestroy all
 * call it.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenlerio.jio.jiocore.hotspot.AppShareManager;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.wifidirect.JioWifiDirectManager;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.fragments.ExitConfirmDialog;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

import java.lang.ref.WeakReference;

public class JioSnwAppShareActivity extends JioBaseActivity implements ExitConfirmDialog.OnButtonPressedListener {

	private static final FileLogger logger = FileLogger.getInstance();
	private final Handler messageHandler = new ShareHandler(this);
	private TextView ssidView;
	private TextView passwordView;
	private TextView ipAddressView;
	private ImageView qrCodeView;
	private JioWifiDirectManager hotspotManager;
	private AppShareManager appShareManager;
	/**
	 * Highlight colours for the password, moved on by nextColor each time the shown password
	 * changes.
	 */
	private int[] colors = {TextFormatter.hotspotEnableTextColor, TextFormatter.redColor, TextFormatter.blueColor};
	private int colorIndex = 0;

	public JioSnwAppShareActivity() {
		super("JioSnwAppShareActivity");
	}

	private void stopSharing() {
		if (hotspotManager != null) {
			hotspotManager.stopPeerConnectionService();
		}
		if (appShareManager != null) {
			appShareManager.stopServer();
		}
		finish();
	}
	
	/**
	 * Wraps around the array: with three colours the index runs 0, 1, 2, 0.
	 */
	private void nextColor() {
		colorIndex++;
		if (colorIndex >= colors.length) {
			colorIndex = 0;
		}
	}

	@Override
	protected void clearListeners() {
		
	}

    private void updateUnsupportedContentButton() {
		
	}
	
	/**
	 * Holds the activity only weakly so queued messages don't keep it in memory; a message
	 * arriving after the activity is gone is logged and dropped.
	 */
	private static class ShareHandler extends Handler {

		private final WeakReference<JioSnwAppShareActivity> activityRef;

		ShareHandler(JioSnwAppShareActivity activity) {
			activityRef = new WeakReference<JioSnwAppShareActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final JioSnwAppShareActivity currentActivity = activityRef.get();
			if (currentActivity == null) {
				logger.error("JioSnwAppShareActivity", "handleMessage: activity no longer exists");
				return;
			}
			logger.debug("JioSnwAppShareActivity", "handleMessage: " + msg);
			switch (msg.what) {
			// access point details of the started hotspot
			case 28 : {
				final Bundle bundle = msg.getData();
				// A missing key becomes null, which updateAccessPointDetails treats as not yet
				// known.
				final String ssid = bundle.containsKey("SSID") ? bundle.getString("SSID") : null;
				final String password = bundle.containsKey("PASSWORD") ? bundle.getString("PASSWORD") : null;
				final String ip = bundle.containsKey("IP") ? bundle.getString("IP") : null;
				currentActivity.updateAccessPointDetails(ssid, password, ip);
				break;
			}
			default:
				logger.debug("JioSnwAppShareActivity", "handleMessage: unhandled message type " + msg.what);
				break;
			}
		}
	}

    @Override
    public void onBackPressed() {
		Log.d("JioSnwAppShareActivity", "onBackPressed: stop hotspot - should the confirmation not be shown?");
		stopSharing();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		logger.error("JioSnwAppShareActivity", "onCreate");
		setContentView(R.layout.activity_share);
		ssidView = typefaceManager.toTextView(findViewById(R.id.accessPointName), TextFormatter.notoSansRegularTypeface);
		passwordView = typefaceManager.toTextView(findViewById(R.id.accessPointPassword), TextFormatter.notoSansRegularTypeface);
		ipAddressView = typefaceManager.toTextView(findViewById(R.id.accessPointIpAddress), TextFormatter.notoSansRegularTypeface);
		qrCodeView = (ImageView) findViewById(R.id.qrcode);
		hotspotManager = new JioWifiDirectManager(this, null, 2);
		hotspotManager.setUiHandler(messageHandler);
		hotspotManager.startPeerConnectionService();
		Button closeButton = (Button) findViewById(R.id.snw_share_back);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopSharing();
			}
		});
    }
    
    @Override
    public void onDestroy() {
    	Log.d("JioSnwAppShareActivity", "onDestroy: stop hotspot");
		stopSharing();
    	super.onDestroy();
    	Log.d("JioSnwAppShareActivity", "onDestroy");
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	Log.d("JioSnwAppShareActivity", "onPause:");
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	Log.d("JioSnwAppShareActivity", "onResume:");
    	setDrawerLockAndTitle(2, getString(R.string.share_jioswitch));
    }

	private void updateAccessPointDetails(final String ssid, final String password, final String ipAddress) {
		if (ssidView != null) {
			ssidView.setText(ssid != null ? ssid : "");
		}
		if (passwordView != null) {
			// A null password makes the field INVISIBLE, so it keeps its space; its text is still
			// formatted below.
			passwordView.setVisibility(password != null ? View.VISIBLE : View.INVISIBLE);
			String beforeText = getString(R.string.snw_share_password, password);
			CharSequence afterText = passwordView.getText();
			// a changed password gets the next highlight colour
			if (afterText != null && afterText.length() > 0 && password != null && !afterText.toString().contains(password)) {
				nextColor();
			}
			// nextColor keeps colorIndex within the array, so this lookup is always in range.
			Spannable spannable = typefaceManager.applyFormatSpans(beforeText, colors[colorIndex], 1, 1.5f);
			passwordView.setText(spannable);
		}
		if (ipAddressView != null) {
			String uri = ipAddress != null ? "http://" + ipAddress + ":9999" : "";
			ipAddressView.setText(uri);
			final String qrUrl = uri;
			// The QR work is posted to a Handler on the calling thread's looper, so it runs after
			// this method returns.
			Handler codeHandler = new Handler();
			codeHandler.post(new Runnable(){
				@Override
				public void run() {
					Bitmap qrBitmap = generateQrCode(qrUrl);
					// When no bitmap is produced, the QR layout and image are left as they were.
					if (qrBitmap != null) {
						LinearLayout layout = (LinearLayout) findViewById(R.id.qrcode_layout);
						if (layout != null) {
							layout.setVisibility(View.VISIBLE);
						}
						if (qrCodeView != null) {
							qrCodeView.setImageBitmap(qrBitmap);
						}
					}
				}
			});
		}
		logger.debug("JioSnwAppShareActivity", "updateAccessPointDetails: mAppShareManager " + appShareManager);
		// The server is created at most once; later detail updates reuse the AppShareManager
		// already running.
		if (appShareManager == null && ssid != null && ipAddress != null) {
			appShareManager = new AppShareManager(this, new AppShareManager.ShareStopListener() {
				@Override
				public void onShareStopped() {
					logger.debug("JioSnwAppShareActivity", "onDownloadComplete: download finished");
					updateUnsupportedContentButton();
				}});
			appShareManager.startServer();
		}
	}

	@Override
	protected Fragment createContentFragment() {
		return null;
	}

    @Override
    public void onButtonPressed(Button button) {
	    int tag = getButtonTag(button);
	    switch (tag) {
	    // The hotspot cancel button is consumed here and never reaches the base class handling.
	    case R.string.dialog_hotspot_cancel_button:
			break;
		case R.string.exit_confirm_no:
    		Log.d("JioSnwAppShareActivity", "Nothing to do stay on the screen");
			break;
		default:
			super.onButtonPressed(button);
			break;
		}
	}
}
