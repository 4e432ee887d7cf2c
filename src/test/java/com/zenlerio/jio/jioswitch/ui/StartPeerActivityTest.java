package com.zenlerio.jio.jioswitch.ui;

import android.content.Intent;
import android.os.Looper;

import com.zenlerio.jio.jioswitch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartPeerActivityTest {

    @Test
    public void anAndroidPeerLeadsTheSenderToTheDataList() throws Exception {
        // A normal permission, granted on install from the manifest.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CHANGE_NETWORK_STATE");
        Intent start = new Intent().putExtra("com.zenlerio.jio.jioswitch.transfer_type", 0);
        StartPeerActivity activity = Robolectric.buildActivity(StartPeerActivity.class, start).setup().get();
        activity.findViewById(R.id.connectToAndroidPeerButton).performClick();

        // The permission check runs on a worker thread before the next screen is posted.
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(SenderListMergeClassesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("com.zenlerio.jio.jioswitch.peer_type", -1));
    }
}
