package com.zenlerio.jio.jiocore.support;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.zenlerio.jio.jioswitch.ui.JioAppsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JioNotificationManagerTest {

    @Test
    public void transferAndContactSaveProgressArePosted() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowNotificationManager posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        JioNotificationManager manager = new JioNotificationManager(context);

        manager.showTransferNotification(JioAppsListActivity.class, null, 3);
        manager.updateTransferProgress(40);
        Notification transfer = posted.getNotification(3);
        assertEquals(40, transfer.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(context.getString(com.zenlerio.jio.jioswitch.R.string.notification_transferring_title),
                transfer.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        manager.initContactSaveNotification();
        manager.updateContactSaveProgress(2, 10);
        Notification contacts = posted.getNotification(5);
        assertEquals("Saved 2 of 10 contacts", contacts.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(10, contacts.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }
}
