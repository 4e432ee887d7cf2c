/*
 * Shows an offer for one app and, when the user launches that app, copies the offer's coupon code
 * to the clipboard, starts the app, announces the activation with a local broadcast and closes.
 * onCreate and onNewIntent read the app id and offer from the intent extras into two fields, and
 * launchApp checks against them later. onResume builds the offer fragment again from the current
 * intent's extras each time it runs. Cancel and back share one path: when the screen was opened
 * with ACTION_VIEW it moves on to the apps list, flagged as started from a deep link; otherwise it
 * returns RESULT_CANCELED.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenlerio.jio.jiocore.model.OfferObject;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.fragments.ConsumerOfferFragment;

public class ConsumerOfferActivity extends JioBaseActivity implements ConsumerOfferFragment.ConsumerOfferCallback {
	private static final FileLogger logger = FileLogger.getInstance();
	/**
	 * App id read from the extras, or -1 when the extra is absent; launchApp acts only for this
	 * id.
	 */
	private int appId;
	private OfferObject offer;

	@Override
	protected void clearListeners() {}

    /**
     * Removes the connection listener registered in onCreate before finishing; every exit path of
     * this activity goes through here.
     */
    private void unregisterAndFinish() {
    	unregisterConnectionListener();
		finish();
	}

	@Override
	protected Fragment createContentFragment() {
		return ConsumerOfferFragment.newInstance(getIntent()
				.getExtras());
	}

	@Override
	public void launchApp(final int appId, final String packageName) {
		logger.debug("ConsumerOfferActivity", "onLaunchApp(" + appId + "," + packageName + ")");
		logger.debug("ConsumerOfferActivity", "onLaunchApp: network connected? mIsOnWifiNetwork? " + isOnWifi + ", mIsOnBoxNetwork? " + isOnBox);
		// Requests for any other app are dropped. For example, with 7 stored, a launch request for
		// app 8 returns here without copying or launching anything.
		if (this.appId != appId) {
	    	return;
	    }
		logger.debug("ConsumerOfferActivity", "onLaunchApp: mOffer=" + offer);
	    final int offerId = offer.getOfferId();
	    String couponCode = offer.getOfferCode();
	    if (couponCode != null) {
	    	// copy the coupon code so the user can paste it in the launched app
	    	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
	    		@SuppressWarnings("deprecation")
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	    		clipboard.setText(couponCode);
	    	} else {
	    		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	    		android.content.ClipData clip = android.content.ClipData.newPlainText("Coupon Code", couponCode);
	    		clipboard.setPrimaryClip(clip);
	    	}
	    }
	    final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
	    // getLaunchIntentForPackage gives null when the package has no launchable activity. The
	    // method then returns with the coupon already copied, no broadcast sent and the screen
	    // left open.
	    if (launchIntent == null) {
	    	logger.debug("ConsumerOfferActivity", "onLaunchApp: no launch intent for " + packageName);
	    	return;
	    }
	    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    // Local receivers get the app id, offer id and package name of the launched app under
	    // these three keys.
	    final Intent activatedIntent = new Intent("com.zenlerio.jio.jioswitch.APP_ACTIVATED");
		activatedIntent.putExtra("APP_ID", appId);
		activatedIntent.putExtra("OFFER_ID", offerId);
		activatedIntent.putExtra("APP_PACKAGE", packageName);
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
	    // Launch, broadcast and finish are posted to the handler, so they run later on its looper,
	    // in this order, after launchApp has returned.
	    handler.post(new Runnable() {
			@Override
			public void run() {
				startActivity(launchIntent);
				broadcastManager.sendBroadcast(activatedIntent);
				logger.debug("ConsumerOfferActivity", "onLaunchApp: app [" + appId + "," + offerId + "," + packageName + "] launched?");
				unregisterAndFinish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		logger.info("ConsumerOfferActivity", "onBackPressed");
		// An ACTION_VIEW intent means the screen came from a deep link, so it leads on to the apps
		// list instead of returning a result.
		if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
			final Intent nextIntent = new Intent(this, JioAppsListActivity.class);
			nextIntent.putExtra("com.zenlerio.jio.jioswitch.start_from_deeplink", true);
			startActivity(nextIntent);
			unregisterAndFinish();
		} else {
			setResult(RESULT_CANCELED);
			unregisterAndFinish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("ConsumerOfferActivity", "onCreate");
	    final Bundle extras = getIntent().getExtras();
	    // Falls back to -1 when the caller sent no app id, so no launch request can match it.
	    appId = extras.getInt("org.reliance.jio.APP_ID", -1);
	    offer = extras.getParcelable("org.reliance.jio.OFFER");
	    registerConnectionListener(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterAndFinish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent, so later onResume fragment creation and back/cancel action
		// checks see the new one, not the first.
		setIntent(intent);
		final Bundle extras = intent.getExtras();
		appId = extras.getInt("org.reliance.jio.APP_ID", -1);
		offer = extras.getParcelable("org.reliance.jio.OFFER");
	}

	@Override
	protected void onResume() {
		super.onResume();
		logger.debug("ConsumerOfferActivity", "onResume: network connected? mIsOnWifiNetwork? " + isOnWifi + ", mIsOnBoxNetwork? " + isOnBox);
		final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// A new fragment is made on every resume, added when the container is empty and swapped in
		// otherwise, so an offer delivered through onNewIntent is shown. commitAllowingStateLoss
		// lets the commit go through even after state was saved.
		if (fragment == null) {
			fragmentTransaction.add(R.id.fragment_container, createContentFragment());
		} else {
			fragmentTransaction.replace(R.id.fragment_container, createContentFragment());
		}
		fragmentTransaction.addToBackStack((String) null);
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	protected void onStart() {
		super.onStart();    
		logger.debug("ConsumerOfferActivity", "onStart: network connected? mIsOnWifiNetwork? " + isOnWifi + ", mIsOnBoxNetwork? " + isOnBox);
	}

	@Override
	public void onCancel() {
		logger.info("ConsumerOfferActivity", "onCancel");
		if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
			final Intent nextIntent = new Intent(this, JioAppsListActivity.class);
			nextIntent.putExtra("com.zenlerio.jio.jioswitch.start_from_deeplink", true);
			startActivity(nextIntent);
			unregisterAndFinish();
		} else {
			setResult(RESULT_CANCELED);
			unregisterAndFinish();
		}
	}

	@Override
	public void openUrl(String url) {
		// Null or empty URLs are ignored; any other value is opened with ACTION_VIEW in a new
		// task.
		if (!TextUtils.isEmpty(url)) {
			final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(browserIntent);
		}
	}

}
