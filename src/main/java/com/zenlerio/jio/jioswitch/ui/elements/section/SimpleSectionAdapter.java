package com.zenlerio.jio.jioswitch.ui.elements.section;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Locks the loading, failed and empty hooks to the base defaults. The final overrides stop
 * subclasses from replacing them.
 */
public abstract class SimpleSectionAdapter extends StatefulSectionAdapter {

    /**
     * Instantiates a new SimpleSectionAdapter without header id.
     *
     * @param count Number of items
     */
    public SimpleSectionAdapter(final int count) {
        // Feeds only getCount. The total item count still comes from countContent().
        this.count = count;
    }

    /**
     * Instantiates a new SimpleSectionAdapter with header id. The section starts expanded.
     *
     * @param headerId Header id
     * @param count    Number of items
     */
    public SimpleSectionAdapter(final int headerId, final int count) {
        this(count);
        this.headerId = headerId;
        // A section with a header starts expanded, so it counts one extra item.
        this.expanded = true;
    }

    @Override
    public final void onBindFailed(final RecyclerView.ViewHolder holder) {
        super.onBindFailed(holder);
    }

    @Override
    public final void onBindLoading(final RecyclerView.ViewHolder holder) {
        super.onBindLoading(holder);
    }

    @Override
    public final RecyclerView.ViewHolder createEmptyHolder(final View view) {
        return super.createEmptyHolder(view);
    }

    @Override
    public final RecyclerView.ViewHolder createFailedHolder(final View view) {
        return super.createFailedHolder(view);
    }

}
