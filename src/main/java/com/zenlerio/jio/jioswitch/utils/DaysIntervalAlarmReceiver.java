package com.zenlerio.jio.jioswitch.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.JioDrivePromotionActivity;

/**
 * Receives the promotion alarm (SHOW_PROMOTION_NOTIFICATION) and shows the promotion notification,
 * which opens JioDrivePromotionActivity, unless the promotion was already seen. Its alarm is what
 * PromotionNotificationCanceller cancels.
 */
public class DaysIntervalAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.zenlerio.jio.jioswitch.SHOW_PROMOTION_NOTIFICATION".equals(intent.getAction())
                || JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.PROMOTION_NOTIFICATION_VIEWED", false)) {
            return;
        }
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, JioDrivePromotionActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ril.jio.jiocore.processing")
                .setSmallIcon(R.drawable.ic_stat_notification_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(open)
                .setAutoCancel(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(6, builder.build());
    }
}
