package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the SectionedRecyclerViewAdapter library, which no reachable registry serves:
 * sections kept by key in the order they were added, each laid out as its header row and then
 * its items. Each section added gets two view types of its own, one for its header and the next
 * for its items, so that a row's holder is never handed to another section.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Map<String, StatelessSection> sections = new LinkedHashMap<>();
    private final Map<StatelessSection, Integer> viewTypes = new LinkedHashMap<>();
    private int viewTypeCount = 0;

    public void addSection(String tag, StatelessSection section) {
        sections.put(tag, section);
        viewTypes.put(section, viewTypeCount);
        viewTypeCount += 2;
    }

    public StatelessSection getSection(String tag) {
        return sections.get(tag);
    }

    public void removeSection(String tag) {
        viewTypes.remove(sections.remove(tag));
    }

    public void removeAllSections() {
        sections.clear();
        viewTypes.clear();
    }

    public StatelessSection getSectionForPosition(int position) {
        for (StatelessSection section : sections.values()) {
            if (position <= section.getContentItemsTotal()) {
                return section;
            }
            position -= section.getContentItemsTotal() + 1;
        }
        throw new IndexOutOfBoundsException("Invalid position");
    }

    /**
     * The item's index in its section, or -1 for the section's header.
     */
    private int getPositionInSection(int position) {
        for (StatelessSection section : sections.values()) {
            if (position <= section.getContentItemsTotal()) {
                return position - 1;
            }
            position -= section.getContentItemsTotal() + 1;
        }
        throw new IndexOutOfBoundsException("Invalid position");
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (StatelessSection section : sections.values()) {
            count += section.getContentItemsTotal() + 1;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypes.get(getSectionForPosition(position)) + (getPositionInSection(position) < 0 ? 0 : 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        for (Map.Entry<StatelessSection, Integer> entry : viewTypes.entrySet()) {
            StatelessSection section = entry.getKey();
            if (entry.getValue() == viewType) {
                return section.getHeaderViewHolder(inflate(parent, section.headerResourceId));
            }
            if (entry.getValue() + 1 == viewType) {
                return section.getItemViewHolder(inflate(parent, section.itemResourceId));
            }
        }
        throw new IllegalArgumentException("No section has the view type " + viewType);
    }

    private static View inflate(ViewGroup parent, int layout) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StatelessSection section = getSectionForPosition(position);
        int positionInSection = getPositionInSection(position);
        if (positionInSection < 0) {
            section.onBindHeaderViewHolder(holder);
        } else {
            section.onBindItemViewHolder(holder, positionInSection);
        }
    }
}
