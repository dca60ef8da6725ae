/*
 * Drives AndromoRecyclerActivity through a subclass, GridScreen, whose static fields pick the
 * layout type, the decoration type and readiness before each launch. start sets those fields and
 * builds the activity with Robolectric. It then checks that loadData ran only when the screen
 * reported not ready. Last, it measures and lays out the recycler at a fixed width and 2000 px
 * height, so the tests can assert child positions. The three tests cover type 0 (a linear list
 * with DividerItemDecoration), type 1 (a three-column grid with SpacingItemDecoration) and type 2
 * (an adaptive grid with ListDividerDecoration).
 */
package com.lannerel.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoRecyclerActivityTest {

    /** A screen of 8 empty items; the static fields configure the next one created. */
    public static class GridScreen extends AndromoRecyclerActivity {
        /**
         * Static because Robolectric creates the activity itself, so start must set all three
         * before buildActivity runs.
         */
        static int layoutType, decorationType;
        static boolean ready;
        /**
         * Counts loadData calls on this instance; start expects 1 when ready is false and 0 when
         * it is true.
         */
        int loads;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so that everything the base class builds during creation
            // is styled by this theme.
            setTheme(R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void inflateLayout() {
            // Gives the screen a plain RecyclerView with the id R.id.recycler instead of inflating
            // a layout resource.
            RecyclerView recycler = new RecyclerView(this);
            recycler.setId(R.id.recycler);
            setContentView(recycler);
        }

        @Override
        protected boolean isReady(Context context) {
            return ready;
        }

        @Override
        protected void loadData() {
            loads++;
        }

        @Override
        protected RecyclerView.Adapter<?> createAdapter() {
            // Eight full-width, 20 px high items with nothing bound, so child positions depend
            // only on the layout manager and the decoration.
            return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View item = new View(parent.getContext());
                    item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20));
                    return new RecyclerView.ViewHolder(item) { };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                }

                @Override
                public int getItemCount() {
                    return 8;
                }
            };
        }

        /**
         * Sizing values for the base class: 3 columns for type 1; for type 2, items 150 to 300 px
         * wide with 10 px spacing and an aspect ratio from 0.5 to 2; 12 px of decoration spacing.
         */
        protected int getLayoutType() { return layoutType; }
        protected int getColumnCount() { return 3; }
        protected int getMinItemWidth() { return 150; }
        protected int getMaxItemWidth() { return 300; }
        protected int getItemSpacing() { return 10; }
        protected boolean isAdaptiveLayout() { return true; }
        protected int getDecorationType() { return decorationType; }
        protected float getDecorationSpacing() { return 12f; }
        protected float getMinAspectRatio() { return 0.5f; }
        protected float getMaxAspectRatio() { return 2f; }
    }

    private static RecyclerView start(int layoutType, int decorationType, boolean ready, int width) {
        GridScreen.layoutType = layoutType;
        GridScreen.decorationType = decorationType;
        GridScreen.ready = ready;
        // setup() runs the whole launch through resume, so loadData has already been called or
        // skipped when the count is checked.
        GridScreen screen = Robolectric.buildActivity(GridScreen.class).setup().get();
        assertEquals(ready ? 0 : 1, screen.loads);
        RecyclerView recycler = screen.recyclerView;
        // Exact specs fix the width at 300 or 1000 px, and the expected column sizes depend on
        // that width; layout then places the children.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, width, 2000);
        return recycler;
    }

    @Test
    public void listWithDividersLoadsDataWhenNotReady() {
        // Type 0 with decoration 2 and not ready: expects a LinearLayoutManager, a
        // DividerItemDecoration first, and the single loadData call that start checks.
        RecyclerView recycler = start(0, 2, false, 300);
        assertEquals(LinearLayoutManager.class, recycler.getLayoutManager().getClass());
        assertTrue(recycler.getItemDecorationAt(0) instanceof DividerItemDecoration);
    }

    @Test
    public void columnGridSharesSpacingBetweenColumnsAndRows() {
        // 300 px over 3 columns gives 100 px cells; decoration type 1 uses the 12 px decoration
        // spacing.
        RecyclerView recycler = start(1, 1, true, 300);
        assertEquals(3, ((ColumnGridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        assertTrue(recycler.getItemDecorationAt(0) instanceof SpacingItemDecoration);
        // 100 px cells, 12 px spacing: columns 0, 1, 2 start at 0, 104, 208, all 92 wide.
        assertEquals(104, recycler.getChildAt(1).getLeft());
        assertEquals(208, recycler.getChildAt(2).getLeft());
        assertEquals(92, recycler.getChildAt(2).getWidth());
        // Item 3 opens the second row of three, so its top shows the vertical share of the
        // spacing.
        assertEquals(0, recycler.getChildAt(0).getTop());
        assertEquals(20 + 12, recycler.getChildAt(3).getTop());
    }

    @Test
    public void adaptiveGridFitsColumnsAndAspectRatio() {
        // Width 1000 px, adaptive layout type 2 with decoration type 2.
        RecyclerView recycler = start(2, 2, true, 1000);
        // 1000 px with 150..300 px items and 10 px spacing: 4 columns of 250 px.
        assertEquals(4, ((AdaptiveGridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        assertTrue(recycler.getItemDecorationAt(0) instanceof ListDividerDecoration);
        // 20 px items are raised to 250 / 2 = 125 px (aspect ratio 2 at most). The divider
        // separates the first row from the second; the second (last) row, a middle row at the
        // 2 columns of the first layout at the screen's width, gets none.
        View first = recycler.getChildAt(0);
        assertEquals(125, first.getHeight());
        View lastRow = recycler.getChildAt(4);
        // A positive gap shows that the divider adds space below the first row.
        assertTrue(lastRow.getTop() - first.getBottom() > 0);
        Rect bounds = new Rect();
        recycler.getDecoratedBoundsWithMargins(lastRow, bounds);
        // getDecoratedBoundsWithMargins includes decoration insets, so equal bottoms mean this row
        // has a bottom inset of zero.
        assertEquals(lastRow.getBottom(), bounds.bottom);
    }
}
