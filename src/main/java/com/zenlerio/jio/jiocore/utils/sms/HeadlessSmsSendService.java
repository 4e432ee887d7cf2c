package com.zenlerio.jio.jiocore.utils.sms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.SmsManager;

import com.zenlerio.jio.jiocore.utils.Logging;

/**
 * The RESPOND_VIA_MESSAGE service that a default SMS app must declare: sends the quick reply
 * (EXTRA_TEXT) to the recipients of the intent's sms:/smsto: address.
 */
public class HeadlessSmsSendService extends Service {
	private static final String TAG = "HeadlessSmsSendService";
	private static final Logging LOG = Logging.getInstance();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String text = intent == null ? null : intent.getStringExtra(Intent.EXTRA_TEXT);
		if (text != null && intent.getData() != null) {
			for (String recipient : intent.getData().getSchemeSpecificPart().split("[,;]")) {
				SmsManager.getDefault().sendTextMessage(recipient.trim(), null, text, null, null);
				LOG.d(TAG, "onStartCommand: reply sent to " + recipient);
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
