/*
 * Base activity for list and grid screens: onCreate finds the RecyclerView with id recycler,
 * chooses a layout manager and item decorations from the subclass's abstract getters, attaches the
 * adapter from createAdapter, and calls loadData when needed. Subclasses supply every layout,
 * spacing, aspect-ratio and decoration setting, and onCreate reads them there. Layout type 1 gives
 * a fixed-column grid, 2 an adaptive grid bounded by item widths and aspect ratios, and 0 a linear
 * list. onActivityReenter and onBackPressed both use the recyclerView field that onCreate sets.
 */
package com.lannerel.myapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

/**
 * Base activity for screens built around a RecyclerView.
 * It sets up the layout manager, the item decorations and the adapter.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {

    /**
     * Set in onCreate; onActivityReenter uses it without a null check, while onBackPressed checks
     * for null.
     */
    protected RecyclerView recyclerView;
    private RecyclerView.Adapter<?> adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Read in onCreate: 0 gives a linear list, 1 a column grid, 2 an adaptive grid, and any other
     * value sets no layout manager.
     */
    protected abstract int getLayoutType();

    protected abstract int getColumnCount();

    protected abstract int getMinItemWidth();

    protected abstract int getMaxItemWidth();

    protected abstract int getItemSpacing();

    protected abstract boolean isAdaptiveLayout();

    /**
     * 1 adds spacing and 2 adds dividers; other values add nothing. For the linear layout only 2
     * has an effect.
     */
    protected abstract int getDecorationType();

    protected abstract float getDecorationSpacing();


    protected abstract float getMinAspectRatio();

    protected abstract float getMaxAspectRatio();

    /**
     * Used by both grid layouts only; the linear branch adds its own divider decoration.
     */
    static private void applyItemDecoration(RecyclerView recyclerView, int decorationType, float decorationSpacing) {
        if (decorationType == 1) {
            recyclerView.addItemDecoration(new SpacingItemDecoration(recyclerView.getContext(), decorationSpacing));
        } else if (decorationType == 2) {
            recyclerView.addItemDecoration(new ListDividerDecoration(recyclerView.getContext()));
        }
    }

    protected abstract RecyclerView.Adapter<?> createAdapter();

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // Holds back the returning transition until the next pre-draw pass, so the list is laid
        // out before the transition runs.
        if (shouldPostponeTransition) {
            supportPostponeEnterTransition();
            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first, so the transition is started once rather
                    // than on every frame.
                    recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                    supportStartPostponedEnterTransition();
                    return true;
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Halts any fling in progress so it does not keep running while the screen closes.
        if (recyclerView != null)
            recyclerView.stopScroll();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // getLayoutType is called again for each branch, so it should return the same value each
        // time.
        if (getLayoutType() == 1) {
            layoutManager = new ColumnGridLayoutManager(this, getColumnCount());
            recyclerView.setLayoutManager(layoutManager);
            applyItemDecoration(recyclerView, getDecorationType(), getDecorationSpacing());
        } else if (getLayoutType() == 2) {
            layoutManager = new AdaptiveGridLayoutManager(this, getMinItemWidth(), getMaxItemWidth(), getItemSpacing(), getMinAspectRatio(), getMaxAspectRatio(), isAdaptiveLayout());
            recyclerView.setLayoutManager(layoutManager);
            applyItemDecoration(recyclerView, getDecorationType(), getDecorationSpacing());
        } else if (getLayoutType() == 0) {
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            if (getDecorationType() == 2) {
                // Uses the linear manager's own orientation so the dividers fall between items.
                recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), ((LinearLayoutManager) layoutManager).getOrientation()));
            }
        }

        adapter = createAdapter();
        recyclerView.setAdapter(adapter);


        // Data is loaded when the activity is not ready or a reload is flagged; otherwise the
        // adapter is left with what it has.
        if (!isReady(this) || needsReload) {
            loadData();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

}
