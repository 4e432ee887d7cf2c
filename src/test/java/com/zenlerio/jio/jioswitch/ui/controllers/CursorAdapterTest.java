package com.zenlerio.jio.jioswitch.ui.controllers;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CursorAdapterTest {

    static class RowAdapter extends CursorAdapter<RecyclerView.ViewHolder> {
        RowAdapter(Cursor cursor) {
            super(RuntimeEnvironment.getApplication(), cursor);
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {
            };
        }
    }

    @Test
    public void cardRowsGetTheirTypeAndIdFromTheCursor() {
        MatrixCursor cards = new MatrixCursor(new String[]{"_id", "type"});
        cards.addRow(new Object[]{11L, "info"});
        cards.addRow(new Object[]{12L, "transfer"});
        cards.addRow(new Object[]{13L, "other"});
        RowAdapter adapter = new RowAdapter(cards);

        assertEquals(3, adapter.getItemCount());
        assertEquals(1, adapter.getItemViewType(0));
        assertEquals(2, adapter.getItemViewType(1));
        assertEquals(0, adapter.getItemViewType(2));
        assertEquals(12L, adapter.getItemId(1));

        // Swapping in no cursor empties the list; changeCursor closes the cursor it replaces.
        adapter.changeCursor(null, true);
        assertEquals(0, adapter.getItemCount());
        assertTrue(cards.isClosed());
    }
}
