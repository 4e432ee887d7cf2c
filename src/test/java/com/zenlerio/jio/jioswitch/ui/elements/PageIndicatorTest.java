package com.zenlerio.jio.jioswitch.ui.elements;

import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenlerio.jio.jioswitch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PageIndicatorTest {

    @Test
    public void layoutAttributesGiveTheDotsAndTheCurrentPage() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.pageCount, "3")
                .addAttribute(R.attr.currentPage, "2")
                .build();
        PageIndicator indicator = new PageIndicator(RuntimeEnvironment.getApplication(), attrs);

        assertEquals(3, indicator.getChildCount());
        assertEquals(Color.parseColor("#808080"), ((TextView) indicator.getChildAt(1)).getCurrentTextColor());
        indicator.setCurrentIndicator(0);
        assertEquals(Color.parseColor("#808080"), ((TextView) indicator.getChildAt(0)).getCurrentTextColor());
        assertEquals(Color.parseColor("#D3D3D3"), ((TextView) indicator.getChildAt(1)).getCurrentTextColor());
    }
}
