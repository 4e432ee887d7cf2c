package com.zenlerio.jio.jioswitch.ui.elements.SwipeLayout;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SwipeLayoutManagerTest {

    private SwipeRevealLayout newRow(Context context) {
        SwipeRevealLayout row = new SwipeRevealLayout(context);
        row.addView(new View(context));
        row.addView(new View(context));
        return row;
    }

    @Test
    public void recycledRowShowsTheStateOfTheCardItIsBoundTo() {
        SwipeRevealLayout row = newRow(RuntimeEnvironment.getApplication());
        SwipeLayoutManager manager = new SwipeLayoutManager();
        manager.bindLayout(row, "1");
        row.open(false);

        manager.bindLayout(row, "2");
        assertFalse(row.isOpen());
        manager.bindLayout(row, "1");
        assertTrue(row.isOpen());
    }

    @Test
    public void openingOneRowClosesTheOthersWhenSynced() {
        Context context = RuntimeEnvironment.getApplication();
        SwipeRevealLayout first = newRow(context);
        SwipeRevealLayout second = newRow(context);
        SwipeLayoutManager manager = new SwipeLayoutManager();
        manager.setSyncEnabled(true);
        manager.bindLayout(first, "1");
        manager.bindLayout(second, "2");

        first.open(false);
        second.open(false);
        assertFalse(first.isOpen());
        assertTrue(second.isOpen());
    }
}
