package com.zenlerio.jio.jioswitch.ui;

import android.content.Intent;
import android.os.Looper;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportSendingActivityTest {

    @Test
    public void continueAfterTheReportMarksTheTransferDoneAndGoesHome() {
        // With no box to report to, the screen goes straight to its thank-you page.
        Intent start = new Intent().putExtra("com.zenlerio.jio.jioswitch.transfer_type", 1);
        ReportSendingActivity activity = Robolectric.buildActivity(ReportSendingActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.nextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.transfer_completed", false));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
