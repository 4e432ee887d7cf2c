package com.zenlerio.jio.jiocore.utils.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlerio.jio.jiocore.utils.Logging;

/**
 * The WAP_PUSH_DELIVER receiver that a default SMS app must declare. Like ComposeSmsActivity,
 * it only logs: the app is the default SMS app only while it restores messages.
 */
public class MmsReceiver extends BroadcastReceiver {
	private static final String TAG = "MmsReceiver";
	private static final Logging LOG = Logging.getInstance();

	@Override
	public void onReceive(Context context, Intent intent) {
		LOG.e(TAG, "onReceive: MMS not handled " + intent.getType());
	}
}
