package com.lannerel.myapp;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the given spacing between neighbouring items of a grid (or between the rows of a list),
 * none at the outer edges. In a grid the horizontal spacing is shared out so every column keeps
 * the same width.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public SpacingItemDecoration(Context context, float spacingDp) {
        spacing = Math.round(spacingDp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        if (lm instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) lm;
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            int columns = grid.getSpanCount();
            int first = lp.getSpanIndex();
            int last = first + lp.getSpanSize();
            // Column c (of n) gets c * s / n on its left and s - (c + 1) * s / n on its right, so
            // neighbours add up to s and the outer edges get 0.
            outRect.left = first * spacing / columns;
            outRect.right = spacing - last * spacing / columns;
            int row = grid.getSpanSizeLookup().getSpanGroupIndex(position, columns);
            outRect.top = row > 0 ? spacing : 0;
            outRect.bottom = 0;
        } else {
            outRect.set(0, position > 0 ? spacing : 0, 0, 0);
        }
    }
}
