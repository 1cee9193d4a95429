/*
 * Checks under Robolectric that the launcher builds its recycler's layout manager and item
 * decoration from the layout and decoration type a test picks. The three pairs tested are a linear
 * list with dividers, a fixed three-column grid with spacing, and an adaptive grid with grid
 * dividers. Each test writes the two static fields through open before the activity exists.
 * GridLauncher's overrides then read them while the activity is set up, beside fixed sizes and an
 * eight-row class list.
 */
package net.mivorio.dev528355.app520497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MivorioRecyclerActivity's layout types and decorations, through the launcher. */
@RunWith(RobolectricTestRunner.class)
public class RecyclerLayoutTest {

    /**
     * Static because Robolectric creates GridLauncher itself, so a test can only reach the
     * overrides through shared fields; open sets both before building the activity.
     */
    static int layoutType;
    static int decorationType;

    /** The launcher with the layout and decoration a test picks and eight rows. */
    public static class GridLauncher extends MainActivity {
        @Override protected int getLayoutType() { return layoutType; }
        @Override protected int getDecorationType() { return decorationType; }
        @Override protected int getColumnCount() { return 3; }
        @Override protected int getMinColumnWidth() { return 90; }
        @Override protected int getMaxColumnWidth() { return 120; }
        @Override protected int getGridSpacing() { return 10; }
        @Override protected float getWidthRatio() { return 2f; }
        @Override protected float getHeightRatio() { return 1f; }
        @Override protected boolean usesAdaptiveGrid() { return true; }
        @Override protected float getDecorationSpacing() { return 12f; }

        @Override
        public String[] getActivityClasses() {
            // Eight copies of one class name give the adapter eight rows; the row count only
            // matters for the layout, so every row may name the same screen.
            String[] classes = new String[8];
            java.util.Arrays.fill(classes, MainActivity.class.getName());
            return classes;
        }
    }

    /**
     * Sets the two types, builds the activity through setup, then drains the main looper so the
     * recycler has laid out its first rows before the test reads them.
     */
    private RecyclerView open(int layout, int decoration) {
        layoutType = layout;
        decorationType = decoration;
        GridLauncher activity = Robolectric.buildActivity(GridLauncher.class).setup().get();
        // Without this idle the posted layout pass may not have run, and getChildAt could return
        // null.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.recycler);
    }

    @Test
    public void linearListWithDividers() {
        RecyclerView recycler = open(0, 2);
        assertTrue(recycler.getLayoutManager() instanceof LinearLayoutManager);
        assertEquals(1, recycler.getItemDecorationCount());
        assertTrue(recycler.getItemDecorationAt(0) instanceof DividerItemDecoration);
        assertEquals(8, recycler.getAdapter().getItemCount());
    }

    @Test
    public void columnGridWithSpacing() {
        RecyclerView recycler = open(1, 1);
        ColumnGridLayoutManager manager = (ColumnGridLayoutManager) recycler.getLayoutManager();
        assertEquals(3, manager.getSpanCount());
        assertTrue(recycler.getItemDecorationAt(0) instanceof SpacingItemDecoration);
        // 12dp spacing: 6 on each side of every item (mdpi)
        View first = recycler.getChildAt(0);
        Rect offsets = new Rect();
        // Decorated bounds include the decoration's offsets: 6 left plus 6 right makes the width
        // the child's width plus 12.
        recycler.getDecoratedBoundsWithMargins(first, offsets);
        assertEquals(first.getWidth() + 12, offsets.width());
        // three columns side by side
        assertEquals(recycler.getChildAt(0).getTop(), recycler.getChildAt(2).getTop());
        assertTrue(recycler.getChildAt(3).getTop() > recycler.getChildAt(0).getTop());
    }

    @Test
    public void adaptiveGridFollowsTheWidthWithGridDividers() {
        RecyclerView recycler = open(2, 2);
        AdaptiveGridLayoutManager manager = (AdaptiveGridLayoutManager) recycler.getLayoutManager();
        // 320dp wide: three columns of 90..120dp with 10dp between them
        assertEquals(320, recycler.getWidth());
        assertEquals(3, manager.getSpanCount());
        assertTrue(recycler.getItemDecorationAt(0) instanceof DividerGridItemDecoration);
        // items are half as high as their column is wide: (320 - 2 * 10) / 3 = 100 wide
        assertEquals(50, recycler.getChildAt(0).getHeight());
        // no column fits under the minimum width, and a wide list takes more columns
        assertEquals(1, manager.columnsFor(50));
        assertEquals(7, manager.columnsFor(800));
    }
}
