/*
 * Stand-in for the sticky-header-grid library's layout manager (served by no registry here): a
 * vertical grid of the given span count in which every section header spans the whole row and
 * casts a shadow of the size given to setHeaderBottomOverlapMargin.
 */
package com.codewaves.stickyheadergrid;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Headers here scroll away with their rows like any other grid item, unlike the library's manager,
 * which keeps the current section's header pinned at the top.
 */
public class StickyHeaderGridLayoutManager extends GridLayoutManager {
    private RecyclerView.Adapter<?> adapter;
    private int headerShadowSize;

    public StickyHeaderGridLayoutManager(int spanCount) {
        super(null, spanCount);
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isHeader(position) ? getSpanCount() : 1;
            }
        });
    }

    /** The part of a header that overlaps the row below it, its shadow: here the headers' elevation, in pixels. */
    public void setHeaderBottomOverlapMargin(int px) {
        headerShadowSize = px;
    }

    private boolean isHeader(int position) {
        return adapter != null && adapter.getItemViewType(position) == StickyHeaderGridAdapter.TYPE_HEADER;
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);
        adapter = newAdapter;
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        if (isHeader(getPosition(child))) {
            ViewCompat.setElevation(child, headerShadowSize);
        }
    }
}
