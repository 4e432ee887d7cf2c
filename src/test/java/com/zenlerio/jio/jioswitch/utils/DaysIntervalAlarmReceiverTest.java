package com.zenlerio.jio.jioswitch.utils;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DaysIntervalAlarmReceiverTest {

    @Test
    public void promotionIsShownUntilItIsDismissed() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        Intent alarm = new Intent("com.zenlerio.jio.jioswitch.SHOW_PROMOTION_NOTIFICATION");

        new DaysIntervalAlarmReceiver().onReceive(app, alarm);
        assertEquals(1, notifications.size());

        manager.cancelAll();
        PromotionNotificationCanceller.getInstance(app).dismissPromotion();
        new DaysIntervalAlarmReceiver().onReceive(app, alarm);
        assertEquals(0, notifications.size());
    }
}
