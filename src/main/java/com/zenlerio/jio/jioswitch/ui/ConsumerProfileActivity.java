/*
 * Asks the user for gender and age group through a fragment, stores both as string preferences and
 * returns them to the caller with RESULT_OK. The result intent also carries the extras this
 * activity was started with. Back returns RESULT_CANCELED. Both exits remove the connection
 * listener registered in onCreate.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.fragments.ConsumerProfileFragment;

public class ConsumerProfileActivity extends JioBaseActivity implements ConsumerProfileFragment.ConsumerProfileCallback {
	private static final FileLogger logger = FileLogger.getInstance();

	@Override
	protected void clearListeners() {}

    private void unregisterAndFinish() {
    	unregisterConnectionListener();
		finish();
	}

	@Override
	protected Fragment createContentFragment() {
		return ConsumerProfileFragment.newInstance();
	}

	@Override
	protected void handleNetworkConnectionChange() {
		logger.info("ConsumerProfileActivity", "handleNetworkConnectionChange is the activity visible? " + isVisible + ", mIsOnBoxNetwork? " + isOnBox + ", mIsOnWifiNetwork?" + isOnWifi);
		super.handleNetworkConnectionChange();
	}

	@Override
	public void onButtonPressed(Button button) {
		logger.info("ConsumerProfileActivity", "onButtonPressed(" + button + ")");
    	int tag = getButtonTag(button);
    	switch (tag) {
    	// The connection-loss dialog's OK button opens connection control; every other button goes
    	// to the base class handling.
    	case R.string.dialog_connection_loss_ok_button:
    		gotoConnectionControl();
    		break;
		default:
			super.onButtonPressed(button);
			break;
    	}
	}

	@Override
	public void onProfileConfirmed(String gender, String age) {
		logger.info("ConsumerProfileActivity", "PROFILE: onContinue(" + gender + "," + age + ")");
		// The values are saved in preferences and also placed in the result intent, under the same
		// keys.
		JioSwitchApplication.recordStringPreference("com.zenlerio.jio.jioswitch.age_group", age);
		JioSwitchApplication.recordStringPreference("com.zenlerio.jio.jioswitch.gender", gender);
		Intent intent = new Intent();
		final Bundle extras = getIntentExtras();
		// The starting extras are copied first so the caller gets back what it passed; gender and
		// age are added after, so they replace any entries of the same name.
		if (extras != null) {
			intent.putExtras(extras);
		}
		intent.putExtra("com.zenlerio.jio.jioswitch.gender", gender);
		intent.putExtra("com.zenlerio.jio.jioswitch.age_group", age);
		setResult(RESULT_OK, intent);
		logger.info("ConsumerProfileActivity", "PROFILE: onContinue(" + gender + "," + age + ") finished?");
		unregisterAndFinish();
	}

	@Override
	public void onBackPressed() {
		logger.info("ConsumerProfileActivity", "PROFILE: back pressed");
		setResult(RESULT_CANCELED);
		unregisterAndFinish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerConnectionListener(false);
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// The fragment is added only when the container is empty, so a fragment the system
		// restored is not added a second time.
		if (fragment == null) {
			fragment= createContentFragment();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.fragment_container, fragment);
			fragmentTransaction.addToBackStack((String) null);
			fragmentTransaction.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		logger.info("ConsumerProfileActivity", "onResume() mIsOnBoxNetwork? " + isOnBox);
	}

}
