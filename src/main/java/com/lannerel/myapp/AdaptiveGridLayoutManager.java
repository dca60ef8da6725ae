package com.lannerel.myapp;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A vertical grid whose column count follows the available width: as few columns as keep the
 * items no wider than the maximum item width, but never so many that they get narrower than the
 * minimum (at least one column). When adaptive, each item's height is kept within the
 * aspect-ratio limits (width / height between minAspectRatio and maxAspectRatio).
 */
public class AdaptiveGridLayoutManager extends GridLayoutManager {

    private final int minItemWidth, maxItemWidth, itemSpacing;
    private final float minAspectRatio, maxAspectRatio;
    private final boolean adaptive;

    public AdaptiveGridLayoutManager(Context context, int minItemWidth, int maxItemWidth, int itemSpacing,
                                     float minAspectRatio, float maxAspectRatio, boolean adaptive) {
        super(context, 1);
        this.minItemWidth = minItemWidth;
        this.maxItemWidth = maxItemWidth;
        this.itemSpacing = itemSpacing;
        this.minAspectRatio = minAspectRatio;
        this.maxAspectRatio = maxAspectRatio;
        this.adaptive = adaptive;
    }

    /**
     * Columns for the given width, with the spacing between neighbouring items: n items take
     * n * itemWidth + (n - 1) * spacing. E.g. 1000 px, 150..300 px items, 10 px spacing: 4 columns.
     */
    static int columnsFor(int width, int minItemWidth, int maxItemWidth, int spacing) {
        int fewestWithinMax = (int) Math.ceil((width + spacing) / (double) (maxItemWidth + spacing));
        int mostWithinMin = (width + spacing) / (minItemWidth + spacing);
        return Math.max(1, Math.min(fewestWithinMax, mostWithinMin));
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int columns = width > 0 ? columnsFor(width, minItemWidth, maxItemWidth, itemSpacing) : getSpanCount();
        if (columns != getSpanCount()) {
            setSpanCount(columns);
            // The RecyclerView keeps each item's decoration offsets, which may depend on the
            // columns, until the item is bound again: rebind the items shown at the old count.
            removeAndRecycleAllViews(recycler);
            recycler.clear();
        }
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        if (adaptive) {
            keepAspectRatio(child);
        }
    }

    /**
     * Measures the item at the width its cell gives it and fixes its height to that natural
     * height, clamped to width / maxAspectRatio .. width / minAspectRatio.
     */
    private void keepAspectRatio(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        Rect insets = new Rect();
        calculateItemDecorationsForChild(child, insets);
        int cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) * lp.getSpanSize() / getSpanCount();
        int width = cellWidth - insets.left - insets.right - lp.leftMargin - lp.rightMargin;
        if (width <= 0) {
            return;
        }
        child.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int lowest = Math.round(width / maxAspectRatio);
        int highest = Math.round(width / minAspectRatio);
        lp.height = Math.max(lowest, Math.min(highest, child.getMeasuredHeight()));
    }
}
