package com.zenlerio.jio.jioswitch.ui.elements.section;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Shows StatefulSectionAdapter sections one after another in one RecyclerView. A section with a
 * header (its expanded flag) starts with the header row, bound by onBindPosition; its content
 * rows follow, inflated from the layout id the section was built with.
 */
public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_CONTENT = 1;
    public static final int VIEW_TYPE_LOADING = 2;
    public static final int VIEW_TYPE_FAILED = 3;
    private static final int VIEW_TYPE_COUNT = 4;

    private final Map<String, StatefulSectionAdapter> sections = new LinkedHashMap<String, StatefulSectionAdapter>();
    private final Map<Integer, StatefulSectionAdapter> sectionsByViewType = new HashMap<Integer, StatefulSectionAdapter>();
    private int nextViewType = 0;

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public SectionViewHolder(View itemView) {
            super(itemView);
        }
    }

    public String addSection(StatefulSectionAdapter section) {
        String tag = UUID.randomUUID().toString();
        addSection(tag, section);
        return tag;
    }

    public void addSection(String tag, StatefulSectionAdapter section) {
        sections.put(tag, section);
        // Each section gets its own block of view types, so holders of two sections never mix.
        sectionsByViewType.put(nextViewType, section);
        nextViewType += VIEW_TYPE_COUNT;
    }

    public StatefulSectionAdapter getSection(String tag) {
        return sections.get(tag);
    }

    public void removeAllSections() {
        sections.clear();
        sectionsByViewType.clear();
    }

    /**
     * The row's type within its section: VIEW_TYPE_HEADER, _CONTENT, _LOADING or _FAILED.
     */
    public int getSectionItemViewType(int position) {
        return getItemViewType(position) % VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (StatefulSectionAdapter section : sections.values()) {
            if (section.isEnabled()) {
                count += section.getItemCountTotal();
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        for (Map.Entry<Integer, StatefulSectionAdapter> entry : sectionsByViewType.entrySet()) {
            StatefulSectionAdapter section = entry.getValue();
            int local = getLocalPosition(section, position);
            if (local >= 0) {
                return entry.getKey() + getSectionType(section, local);
            }
        }
        throw new IndexOutOfBoundsException("no section at position " + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int type = viewType % VIEW_TYPE_COUNT;
        StatefulSectionAdapter section = sectionsByViewType.get(viewType - type);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (type) {
            case VIEW_TYPE_HEADER:
                return section.createLoadingHolder(inflater.inflate(section.getHeaderId(), parent, false));
            case VIEW_TYPE_CONTENT:
                return section.createContentHolder(inflater.inflate(section.getCount(), parent, false));
            case VIEW_TYPE_LOADING:
                return section.createEmptyHolder(inflater.inflate(section.getLoadingId(), parent, false));
            default:
                return section.createFailedHolder(inflater.inflate(section.getEmptyId(), parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        for (StatefulSectionAdapter section : sections.values()) {
            int local = getLocalPosition(section, position);
            if (local < 0) {
                continue;
            }
            if (getSectionType(section, local) == VIEW_TYPE_HEADER) {
                section.onBindPosition(holder, position);
            } else {
                section.bindItem(holder, section.isExpanded() ? local - 1 : local, position);
            }
            return;
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        StatefulSectionAdapter section = sectionsByViewType.get(holder.getItemViewType() - holder.getItemViewType() % VIEW_TYPE_COUNT);
        if (section != null) {
            section.onViewRecycled(holder);
        }
    }

    /**
     * The position within the section, or -1 when the row belongs to another section.
     */
    private int getLocalPosition(StatefulSectionAdapter target, int position) {
        int start = 0;
        for (StatefulSectionAdapter section : sections.values()) {
            if (!section.isEnabled()) {
                continue;
            }
            int total = section.getItemCountTotal();
            if (section == target) {
                return position >= start && position < start + total ? position - start : -1;
            }
            start += total;
        }
        return -1;
    }

    private int getSectionType(StatefulSectionAdapter section, int local) {
        if (section.isExpanded() && local == 0) {
            return VIEW_TYPE_HEADER;
        }
        switch (section.getState()) {
            case LOADING:
                return VIEW_TYPE_LOADING;
            case FAILED:
                return VIEW_TYPE_FAILED;
            default:
                return VIEW_TYPE_CONTENT;
        }
    }
}
