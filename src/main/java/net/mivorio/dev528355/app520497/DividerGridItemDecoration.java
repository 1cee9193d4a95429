/*
 * Reserves room to the right of and below each item in getItemOffsets and paints the divider into
 * that room in onDraw. Both use the drawable's intrinsic size, so a divider without one takes no
 * room.
 */
package net.mivorio.dev528355.app520497;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Draws the theme's list divider below and to the right of every grid item. */
public class DividerGridItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    public DividerGridItemDecoration(Context context) {
        // Reads android:listDivider from the context's theme; when the theme has none, divider is
        // null and the decoration does nothing.
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
            RecyclerView.State state) {
        // Example: a divider with intrinsic width and height 2 leaves a 2 px gap at the right and
        // bottom of every item.
        if (divider == null)
            outRect.setEmpty();
        else
            outRect.set(0, 0, divider.getIntrinsicWidth(), divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null)
            return;
        // Only attached children are drawn; margins are added so the lines sit outside each item's
        // margins, in the room getItemOffsets reserved.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int right = child.getRight() + params.rightMargin;
            int bottom = child.getBottom() + params.bottomMargin;
            // below the item, across the item and the vertical divider's corner
            divider.setBounds(child.getLeft() - params.leftMargin, bottom,
                    right + divider.getIntrinsicWidth(), bottom + divider.getIntrinsicHeight());
            divider.draw(c);
            // right of the item
            divider.setBounds(right, child.getTop() - params.topMargin,
                    right + divider.getIntrinsicWidth(), bottom);
            divider.draw(c);
        }
    }
}
