package com.zenlerio.jio.jioswitch.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jiocore.support.FileLogger;

/**
 * After a restart, sets again the activation-notification alarm that AppMonitorService had set
 * (its time is kept in SHOW_NOTIFICATION_TIME); a reboot clears all alarms.
 */
public class BootReceiver extends BroadcastReceiver {
    private static final FileLogger log = FileLogger.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        long when = JioSwitchApplication.getLongPreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_TIME", 0);
        log.info("BootReceiver", "onReceive: " + intent + ", notification time " + when);
        if (when == 0) {
            return;
        }
        Intent i = new Intent(context, AppMonitorService.class);
        i.setAction("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION");
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, Math.max(when, System.currentTimeMillis()), pi);
    }
}
