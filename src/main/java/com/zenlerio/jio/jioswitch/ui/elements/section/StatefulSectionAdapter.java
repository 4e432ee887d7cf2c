package com.zenlerio.jio.jioswitch.ui.elements.section;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base for one section of a sectioned list. Its item count and binding depend on LoadState, and
 * the expanded and pinned flags each add one item.
 */
public abstract class StatefulSectionAdapter {

    public enum LoadState {
        /**
         * Loading; a single item is bound using onBindLoading.
         */
        LOADING,

        /**
         * Loaded; content holders are bound using onBindContent.
         */
        LOADED,

        /**
         * Loading failed; a single item is bound using onBindFailed.
         */
        FAILED
    }

    /**
     * Only getCount reads this field; getItemCountTotal asks countContent() instead.
     */
    int count = 0;

    /**
     * All ids are null until set, and their getters return null in that case.
     */
    private Integer emptyId = null;
    Integer loadingId = null;
    Integer headerId = null;
    private Integer footerId = null;

    /**
     * Starts LOADED, so a new section counts countContent() items.
     */
    private LoadState state = LoadState.LOADED;
    boolean enabled = true;
    boolean expanded = false;
    boolean pinned = false;

    /**
     * Creates a new StatefulSectionAdapter.
     */
    StatefulSectionAdapter() {
        // Intentionally left blank
    }

    /**
     * Counts the number of content items shown while the state is LOADED.
     *
     * @return Number of content items
     */
    public abstract int countContent();

    /**
     * Creates the view holder for content items.
     */
    public abstract RecyclerView.ViewHolder createContentHolder(final View view);

    /**
     * Creates the view holder shown while loading.
     *
     * @see LoadState
     */
    public RecyclerView.ViewHolder createLoadingHolder(final View view) {
        // The default holders are all plain SectionViewHolder instances. Override these to supply
        // other holder types.
        return new SectionAdapter.SectionViewHolder(view);
    }

    /**
     * Creates the view holder shown if there are no content items.
     */
    public RecyclerView.ViewHolder createEmptyHolder(final View view) {
        return new SectionAdapter.SectionViewHolder(view);
    }

    /**
     * Creates the header view holder.
     */
    public RecyclerView.ViewHolder createHeaderHolder(final View view) {
        return new SectionAdapter.SectionViewHolder(view);
    }

    /**
     * Creates the view holder shown if loading has failed.
     */
    public RecyclerView.ViewHolder createFailedHolder(final View view) {
        return new SectionAdapter.SectionViewHolder(view);
    }

    /**
     * Sets the expanded flag; an expanded section counts one extra item.
     */
    public final void setExpanded(boolean expanded) {
        // Only sets the flag. Nothing here notifies the list, so the caller must refresh it for
        // the changed count to show.
        this.expanded = expanded;
    }

    /**
     * Binds a content holder while the state is LOADED.
     *
     * @param holder          View holder
     * @param sectionPosition Position passed on by bindItem
     * @param position        Second position passed on by bindItem
     */
    public abstract void onBindContent(RecyclerView.ViewHolder holder, int sectionPosition, int position);

    /**
     * Binds a holder at the given position. Does nothing by default.
     *
     * @param holder   View holder
     * @param position Position of the holder
     */
    public void onBindPosition(RecyclerView.ViewHolder holder, int position) {
    }

    /**
     * Binds the holder shown while loading.
     */
    public void onBindLoading(RecyclerView.ViewHolder holder) {
        /* Intentionally blank */
    }

    /**
     * Binds the holder shown when loading has failed.
     *
     * @param holder View holder
     */
    public void onBindFailed(RecyclerView.ViewHolder holder) {
    }

    public void onViewRecycled(RecyclerView.ViewHolder holder) {
    }

    /**
     * Gets the number of content items.
     */
    public final int getCount() {
        return this.count;
    }

    /**
     * Gets the footer id.
     */
    public final Integer getFooterId() {
        return this.footerId;
    }

    /**
     * Gets the header id.
     */
    public final Integer getHeaderId() {
        return this.headerId;
    }

    /**
     * Gets the loading view id
     */
    public final Integer getLoadingId() {
        return this.loadingId;
    }

    /**
     * Gets the empty view type id
     */
    public final Integer getEmptyId() {
        return this.emptyId;
    }



    /**
     * Gets the total count of items: one while loading or failed, the content count when loaded,
     * plus one each if the section is expanded and pinned.
     *
     * @return total number of items
     */
    public final int getItemCountTotal() {
        // For example, LOADED with 5 content items, expanded and pinned gives 7. LOADING or FAILED
        // with both flags gives 3, and with neither flag gives 1.
        int countMax = 0;
        switch (this.state) {
            case LOADING:
            case FAILED:
                countMax = 1;
                break;
            case LOADED:
                countMax = countContent();
                break;
            default:
                // Reached only if LoadState gains a constant with no case above.
                throw new IllegalStateException("Invalid state");
        }
        return countMax + (this.expanded ? 1 : 0) + (this.pinned ? 1 : 0);
    }

    /**
     * Gets the state of current section adapter. One of Loading, Loaded and Failed.
     */
    public final LoadState getState() {
        return this.state;
    }

    /**
     * If the current section adapter is pinned. A pinned section counts one extra item.
     */
    public final boolean isPinned() {
        return this.pinned;
    }

    /**
     * Returns true if the section is expanded.
     */
    public final boolean isExpanded() {
        return this.expanded;
    }

    /**
     * Returns true if the section is enabled.
     */
    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * position is passed as onBindContent's sectionPosition and globalPosition as its position.
     * The loading and failed binds get neither.
     */
    public final void bindItem(final RecyclerView.ViewHolder holder, final int position, final int globalPosition) {
        switch (this.state) {
            case LOADED:
                this.onBindContent(holder, position, globalPosition);
                break;
            case LOADING:
                this.onBindLoading(holder);
                break;
            case FAILED:
                this.onBindFailed(holder);
                break;
            default:
                throw new IllegalStateException("Invalid state");
        }
    }
}
