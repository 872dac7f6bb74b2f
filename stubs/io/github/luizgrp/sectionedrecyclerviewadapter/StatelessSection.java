// Stand-in for SectionedRecyclerViewAdapter 1.x's StatelessSection
// (io.github.luizgrp.sectionedrecyclerviewadapter), written for this project's callers: a section
// of a list with one header row (headerResourceId) followed by its content rows (itemResourceId).
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class StatelessSection {
    private final int headerResourceId;
    private final int itemResourceId;

    public StatelessSection(int headerResourceId, int itemResourceId) {
        this.headerResourceId = headerResourceId;
        this.itemResourceId = itemResourceId;
    }

    public final int getHeaderResourceId() {
        return headerResourceId;
    }

    public final int getItemResourceId() {
        return itemResourceId;
    }

    public abstract int getContentItemsTotal();

    /**
     * Every section here has a header; in the library a header is optional.
     */
    public abstract RecyclerView.ViewHolder getHeaderViewHolder(View view);

    public abstract void onBindHeaderViewHolder(RecyclerView.ViewHolder holder);

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /**
     * position counts the section's content rows from 0.
     */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);
}
