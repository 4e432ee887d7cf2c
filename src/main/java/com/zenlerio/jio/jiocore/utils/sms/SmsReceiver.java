package com.zenlerio.jio.jiocore.utils.sms;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.zenlerio.jio.jiocore.utils.Logging;

/**
 * While the app is the default SMS app (it restores messages), SMS_DELIVER comes here alone:
 * each message is written into the inbox, as the default app must.
 */
public class SmsReceiver extends BroadcastReceiver {
	private static final String TAG = "SmsReceiver";
	private static final Logging LOG = Logging.getInstance();

	@Override
	public void onReceive(Context context, Intent intent) {
		for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
			ContentValues values = new ContentValues();
			values.put(Telephony.Sms.ADDRESS, message.getDisplayOriginatingAddress());
			values.put(Telephony.Sms.BODY, message.getDisplayMessageBody());
			values.put(Telephony.Sms.DATE, System.currentTimeMillis());
			values.put(Telephony.Sms.DATE_SENT, message.getTimestampMillis());
			context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
			LOG.d(TAG, "onReceive: message from " + message.getDisplayOriginatingAddress() + " saved");
		}
	}
}
