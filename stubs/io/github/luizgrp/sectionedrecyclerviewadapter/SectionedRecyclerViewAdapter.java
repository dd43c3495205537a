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
 * its items. A row's view type is the layout it is inflated from.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Map<String, StatelessSection> sections = new LinkedHashMap<>();

    public void addSection(String tag, StatelessSection section) {
        sections.put(tag, section);
    }

    public StatelessSection getSection(String tag) {
        return sections.get(tag);
    }

    public void removeSection(String tag) {
        sections.remove(tag);
    }

    public void removeAllSections() {
        sections.clear();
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
        StatelessSection section = getSectionForPosition(position);
        return getPositionInSection(position) < 0 ? section.headerResourceId : section.itemResourceId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        for (StatelessSection section : sections.values()) {
            if (section.headerResourceId == viewType) {
                return section.getHeaderViewHolder(view);
            }
            if (section.itemResourceId == viewType) {
                return section.getItemViewHolder(view);
            }
        }
        throw new IllegalArgumentException("No section has the layout " + viewType);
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
