// Stand-in for SectionedRecyclerViewAdapter 1.x (io.github.luizgrp.sectionedrecyclerviewadapter),
// written for this project's callers: one RecyclerView adapter that lays its sections out one after
// another, each as a header row followed by its content rows, and lets each section make and bind
// its own rows.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    /**
     * Sections here have only header and item rows; the library also has footer, loading, failed
     * and empty rows.
     */
    private static final int VIEW_TYPES_PER_SECTION = 2;

    private final List<StatelessSection> sections = new ArrayList<StatelessSection>();
    /**
     * Each section added gets its own pair of view types, never reused, so rows recycled from a
     * removed section are never bound by another one.
     */
    private final Map<StatelessSection, Integer> firstViewTypes = new HashMap<StatelessSection, Integer>();
    private final Map<Integer, StatelessSection> sectionsByFirstViewType = new HashMap<Integer, StatelessSection>();
    private int nextViewType;

    /**
     * Adds the section after the existing ones and returns the tag it was given.
     */
    public String addSection(StatelessSection section) {
        sections.add(section);
        firstViewTypes.put(section, nextViewType);
        sectionsByFirstViewType.put(nextViewType, section);
        nextViewType += VIEW_TYPES_PER_SECTION;
        // The tag is not kept here; the library stores it for getSection(tag) and
        // removeSection(tag).
        return UUID.randomUUID().toString();
    }

    public void removeAllSections() {
        sections.clear();
        firstViewTypes.clear();
        sectionsByFirstViewType.clear();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (StatelessSection section : sections) {
            count += 1 + section.getContentItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        for (StatelessSection section : sections) {
            int rows = 1 + section.getContentItemsTotal();
            if (position < rows) {
                return firstViewTypes.get(section) + (position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM);
            }
            position -= rows;
        }
        throw new IndexOutOfBoundsException("No row at position " + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int kind = viewType % VIEW_TYPES_PER_SECTION;
        StatelessSection section = sectionsByFirstViewType.get(viewType - kind);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (kind == VIEW_TYPE_HEADER) {
            View view = inflater.inflate(section.getHeaderResourceId(), parent, false);
            return section.getHeaderViewHolder(view);
        }
        View view = inflater.inflate(section.getItemResourceId(), parent, false);
        return section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        for (StatelessSection section : sections) {
            int rows = 1 + section.getContentItemsTotal();
            if (position < rows) {
                if (position == 0) {
                    section.onBindHeaderViewHolder(holder);
                } else {
                    section.onBindItemViewHolder(holder, position - 1);
                }
                return;
            }
            position -= rows;
        }
        throw new IndexOutOfBoundsException("No row at position " + position);
    }
}
