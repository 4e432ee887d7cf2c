package com.zenlerio.jio.jioswitch.utils;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void restartSetsTheNotificationAlarmAgainOnlyWhenOneWasSet() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(alarms.getNextScheduledAlarm());

        long when = System.currentTimeMillis() + 3600000L;
        JioSwitchApplication.recordLongPreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_TIME", when);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(when, alarms.getNextScheduledAlarm().triggerAtTime);
    }
}
