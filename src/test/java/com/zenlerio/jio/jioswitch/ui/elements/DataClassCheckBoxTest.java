package com.zenlerio.jio.jioswitch.ui.elements;

import android.app.Application;
import android.util.AttributeSet;

import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.icons.TypefaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataClassCheckBoxTest {

    private static boolean hasState(DataClassCheckBox box, int state) {
        for (int s : box.getDrawableState()) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void transferStatesReachTheDrawableState() {
        Application app = RuntimeEnvironment.getApplication();
        // The application loads the icon font at start; the check box icons are its glyphs.
        TypefaceHolder.loadFromAsset(app.getAssets(), "fonts/JioSwitch.ttf");
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.state_transfer_complete, "true")
                .build();
        DataClassCheckBox box = new DataClassCheckBox(app, attrs);
        // The list sets each row's check, which redraws the box with the states.
        box.setChecked(true);

        assertTrue(hasState(box, R.attr.state_transfer_complete));
        assertFalse(hasState(box, R.attr.state_transfer_supported));
        box.setTransferSupported(true);
        assertTrue(hasState(box, R.attr.state_transfer_supported));
    }

    @Test
    public void aNewBoxShowsItsBoxBeforeItIsEverToggled() {
        Application app = RuntimeEnvironment.getApplication();
        TypefaceHolder.loadFromAsset(app.getAssets(), "fonts/JioSwitch.ttf");
        assertNotNull(new DataClassCheckBox(app, Robolectric.buildAttributeSet().build()).getButtonDrawable());
    }
}
