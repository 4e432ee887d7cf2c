/*
 * Activity with no layout or logic. Each resume only logs an error-level message under the service
 * tag, then resumes normally.
 */
package com.zenlerio.jio.jiocore.utils.sms;

import android.app.Activity;

import com.zenlerio.jio.jiocore.utils.Logging;

public class ComposeSmsActivity extends Activity {
	private static final String TAG = "HeadlessSmsSendService";
	private static final Logging LOG = Logging.getInstance();
	@Override
	protected void onResume() {
		LOG.e(TAG, "This is just a dummy activity");
		super.onResume();
		
	}
}
