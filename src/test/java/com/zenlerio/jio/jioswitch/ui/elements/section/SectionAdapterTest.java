package com.zenlerio.jio.jioswitch.ui.elements.section;

import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlerio.jio.jioswitch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SectionAdapterTest {

    /** Records what the host hands to a section, as the selection fragments read it. */
    static class ListSection extends SimpleSectionAdapter {
        final List<String> items;
        final List<String> bound = new ArrayList<String>();

        ListSection(String... items) {
            super(R.layout.blank_layout, R.layout.blank_layout);
            this.items = Arrays.asList(items);
        }

        @Override
        public int countContent() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder createContentHolder(View view) {
            return new SectionAdapter.SectionViewHolder(view);
        }

        @Override
        public void onBindContent(RecyclerView.ViewHolder holder, int sectionPosition, int position) {
            bound.add(items.get(sectionPosition) + "@" + position);
        }

        @Override
        public void onBindPosition(RecyclerView.ViewHolder holder, int position) {
            bound.add("header@" + position);
        }
    }

    @Test
    public void headersAndItemsFollowSectionBySection() {
        SectionAdapter adapter = new SectionAdapter();
        ListSection albums = new ListSection("a", "b");
        ListSection older = new ListSection("c");
        adapter.addSection(albums);
        adapter.addSection("older", older);

        assertEquals(5, adapter.getItemCount());
        int[] types = new int[5];
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 5; i++) {
            types[i] = adapter.getSectionItemViewType(i);
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
        }
        assertEquals("[0, 1, 1, 0, 1]", Arrays.toString(types));
        assertEquals(Arrays.asList("header@0", "a@1", "b@2"), albums.bound);
        assertEquals(Arrays.asList("header@3", "c@4"), older.bound);
        assertEquals(older, adapter.getSection("older"));
    }
}
