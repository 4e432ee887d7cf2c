package com.zenlerio.jio.jioswitch.ui;

import android.app.Activity;
import android.os.Looper;
import android.widget.RadioButton;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConsumerProfileActivityTest {

    @Test
    public void theChosenProfileIsStoredAndReturned() {
        ConsumerProfileActivity activity = Robolectric.buildActivity(ConsumerProfileActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioButton) activity.findViewById(R.id.genderFemale)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.ageGroup3)).setChecked(true);
        activity.findViewById(R.id.continueButton).performClick();

        assertEquals("3002", JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.gender", ""));
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("3002", shadow.getResultIntent().getStringExtra("com.zenlerio.jio.jioswitch.gender"));
        assertEquals(JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.age_group", ""),
                shadow.getResultIntent().getStringExtra("com.zenlerio.jio.jioswitch.age_group"));
        assertTrue(activity.isFinishing());
    }
}
