package com.zenlerio.jio.jioswitch.ui;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JioDrivePromotionActivityTest {

    @Test
    public void showingThePromotionMarksItViewedAndCancelCloses() {
        JioDrivePromotionActivity activity = Robolectric.buildActivity(JioDrivePromotionActivity.class).setup().get();
        assertTrue(JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.PROMOTION_NOTIFICATION_VIEWED", false));

        activity.findViewById(R.id.imageButton_cancel_jiodrive_promo).performClick();
        assertTrue(activity.isFinishing());
    }
}
