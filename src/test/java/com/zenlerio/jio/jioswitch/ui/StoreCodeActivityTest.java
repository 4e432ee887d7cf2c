package com.zenlerio.jio.jioswitch.ui;

import android.widget.EditText;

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
public class StoreCodeActivityTest {

    @Test
    public void confirmHandsTheEnteredCodeBack() {
        StoreCodeActivity activity = Robolectric.buildActivity(StoreCodeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.store_code)).setText("STORE42");
        activity.findViewById(R.id.storecode_confirmButton).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(7, shadow.getResultCode());
        assertEquals("STORE42", shadow.getResultIntent().getStringExtra("StoreCodeId"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nothingIsReturnedWithoutACode() {
        StoreCodeActivity activity = Robolectric.buildActivity(StoreCodeActivity.class).setup().get();
        activity.findViewById(R.id.storecode_confirmButton).performClick();
        assertTrue(!activity.isFinishing());
    }
}
