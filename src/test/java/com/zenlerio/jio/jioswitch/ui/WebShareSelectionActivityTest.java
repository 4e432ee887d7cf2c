package com.zenlerio.jio.jioswitch.ui;

import android.content.Intent;

import com.zenlerio.jio.jiocore.hotspot.SharingState;
import com.zenlerio.jio.jioswitch.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebShareSelectionActivityTest {

    private static Intent press(int buttonId) {
        WebShareSelectionActivity activity = Robolectric.buildActivity(WebShareSelectionActivity.class).setup().get();
        activity.findViewById(buttonId).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @After
    public void stopSharing() {
        // The sharing flag is process-wide; later tests start with it off.
        SharingState.setSharingEnabled(false);
    }

    @Test
    public void receiveFromComputerOpensTheFileShare() {
        Intent next = press(R.id.receiveButton);
        assertEquals(JioSnwFileShareActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(SharingState.isSharingEnabled());
    }

    @Test
    public void sendToComputerOpensTheDataList() {
        Intent next = press(R.id.startButton);
        assertEquals(SenderListMergeClassesActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(SharingState.isSharingEnabled());
    }
}
