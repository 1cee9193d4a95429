/*
 * Every item gets half the spacing on every side, so two neighbours end up a full spacing apart
 * while the outer edge of the list gets only half.
 */
package net.mivorio.dev528355.app520497;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Leaves the same gap (in dp) around every item of a list or grid. */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int halfSpacing;

    public SpacingItemDecoration(Context context, float spacing) {
        // Converts dp to pixels and halves the result: 5 dp at density 1.5 gives 7.5 px, half is
        // 3.75, rounded to 4 px per side, so neighbours sit 8 px apart.
        halfSpacing = Math.round(spacing * context.getResources().getDisplayMetrics().density / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
            RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
