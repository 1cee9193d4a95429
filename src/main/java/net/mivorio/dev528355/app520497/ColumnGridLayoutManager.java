/*
 * Clamps the column count to at least one, e.g. 0 becomes 1, because GridLayoutManager rejects a
 * span count below one.
 */
package net.mivorio.dev528355.app520497;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/** A vertical grid with a fixed number of columns. */
public class ColumnGridLayoutManager extends GridLayoutManager {

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, Math.max(1, columnCount));
    }
}
