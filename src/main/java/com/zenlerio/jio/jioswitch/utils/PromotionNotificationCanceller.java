package com.zenlerio.jio.jioswitch.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jiocore.support.FileLogger;

public class PromotionNotificationCanceller {
    private static PromotionNotificationCanceller instance;
    private static final FileLogger logger = FileLogger.getInstance();
    private Context context;

    public PromotionNotificationCanceller(Context context) {
        this.context = context;
    }

    public static PromotionNotificationCanceller getInstance(Context context) {
        if (instance == null) {
            instance = new PromotionNotificationCanceller(context);
        }
        return instance;
    }

    private void markPromotionViewed() {
        JioSwitchApplication.recordBooleanPreference("com.zenlerio.jio.jioswitch.PROMOTION_NOTIFICATION_VIEWED", true);
    }

    public void dismissPromotion() {
        cancelPromotionAlarm();
        markPromotionViewed();
    }

    public void cancelPromotionAlarm() {
        Intent intent = new Intent(this.context, DaysIntervalAlarmReceiver.class);
        intent.setAction("com.zenlerio.jio.jioswitch.SHOW_PROMOTION_NOTIFICATION");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            ((AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        }
        logger.info("PromotionNotificationMaker", "cancelAlarmForPromotionNotification: cancel alarm for promotion notification post");
    }
}
