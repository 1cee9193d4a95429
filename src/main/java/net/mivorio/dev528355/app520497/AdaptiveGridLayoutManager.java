/*
 * Sets a vertical grid's column count from the list's width and, when adaptive, gives every item a
 * height tied to its column's width. Before each layout pass, onLayoutChildren() measures the
 * width inside the padding and sets the span count from columnsFor(). itemHeight() reads that span
 * count back. checkLayoutParams() rejects params with any other height, so RecyclerView
 * regenerates them through the generate methods, which all pass through sized().
 */
package net.mivorio.dev528355.app520497;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * A vertical grid whose column count follows the list's width: as many columns as fit with each
 * column between the minimum and maximum width (dp) and the spacing between them. When adaptive,
 * each item's height follows its column's width in the ratio width : height.
 */
public class AdaptiveGridLayoutManager extends GridLayoutManager {

    private final float density;
    private final int minColumnWidth;
    private final int maxColumnWidth;
    private final int spacing;
    private final float widthRatio;
    private final float heightRatio;
    private final boolean adaptive;

    public AdaptiveGridLayoutManager(Context context, int minColumnWidth, int maxColumnWidth,
            int spacing, float widthRatio, float heightRatio, boolean adaptive) {
        super(context, 1);
        density = context.getResources().getDisplayMetrics().density;
        // Clamping keeps the divisor in columnsFor() above zero and keeps the maximum width from
        // falling below the minimum.
        this.minColumnWidth = Math.max(1, minColumnWidth);
        this.maxColumnWidth = Math.max(this.minColumnWidth, maxColumnWidth);
        this.spacing = Math.max(0, spacing);
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        this.adaptive = adaptive;
    }

    /** The number of columns for a list that many pixels wide. */
    int columnsFor(int widthPx) {
        // One extra spacing is added because n columns have only n - 1 gaps. Example: 1080 px at
        // density 3 is 360 dp; with spacing 8 that becomes 368. With a maximum of 200, ceil(368 /
        // 208) gives 2. With a minimum of 120, 368 / 128 truncates to 2, so the result is 2
        // columns.
        float width = widthPx / density + spacing;
        // fewest columns under the maximum width, unless that takes them under the minimum
        int columns = (int) Math.ceil(width / (maxColumnWidth + spacing));
        int most = (int) (width / (minColumnWidth + spacing));
        return Math.max(1, Math.min(columns, most));
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width > 0)
            setSpanCount(columnsFor(width));
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return super.checkLayoutParams(lp) && (!adaptive || lp.height == itemHeight());
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return sized(super.generateDefaultLayoutParams());
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return sized(super.generateLayoutParams(c, attrs));
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return sized(super.generateLayoutParams(lp));
    }

    private RecyclerView.LayoutParams sized(RecyclerView.LayoutParams lp) {
        if (adaptive)
            lp.height = itemHeight();
        return lp;
    }

    /** The height of an item whose column is as wide as the list's width allows. */
    private int itemHeight() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0 || widthRatio <= 0)
            return RecyclerView.LayoutParams.WRAP_CONTENT;
        int columns = getSpanCount();
        // Spacing is in dp, so it is scaled to pixels here. Example: 1080 px, 2 columns, spacing 8
        // and density 3 give (1080 - 24) / 2 = 528; a 16 : 9 ratio then makes the height round(528
        // * 9 / 16) = 297.
        float columnWidth = (width - (columns - 1) * spacing * density) / columns;
        return Math.round(columnWidth * heightRatio / widthRatio);
    }
}
