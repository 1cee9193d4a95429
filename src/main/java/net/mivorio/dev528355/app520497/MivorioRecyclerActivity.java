/*
 * Base activity that builds a RecyclerView from subclass hooks. onCreate reads the layout type,
 * picks a layout manager and item decoration from the abstract getters, installs the adapter from
 * createAdapter, and then runs initialize unless it must wait. The layout must contain a
 * RecyclerView with id recycler, because onCreate casts and configures it without a null check.
 * The recyclerView field is shared with the reenter and back-press handlers.
 */
package net.mivorio.dev528355.app520497;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

public abstract class MivorioRecyclerActivity extends MivorioActivity {

    protected RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter<?> adapter;

    /**
     * Called once in onCreate, after the layout manager and decorations have been set.
     */
    protected abstract RecyclerView.Adapter<?> createAdapter();
    protected abstract int getLayoutType();
    protected abstract int getColumnCount();
    protected abstract int getMinColumnWidth();
    protected abstract int getMaxColumnWidth();
    protected abstract int getGridSpacing();
    protected abstract float getWidthRatio();
    protected abstract float getHeightRatio();
    protected abstract boolean usesAdaptiveGrid();
    protected abstract int getDecorationType();
    protected abstract float getDecorationSpacing();

    /**
     * Type 1 adds spacing of the given size, type 2 adds grid dividers, and any other type adds
     * nothing; the spacing value is used only by type 1.
     */
    private static void applyItemDecoration(RecyclerView recyclerView, int type, float spacing) {
        if (type == 1) {
            recyclerView.addItemDecoration(new SpacingItemDecoration(recyclerView.getContext(), spacing));
        }
        else if (type == 2) {
            recyclerView.addItemDecoration(new DividerGridItemDecoration(recyclerView.getContext()));
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        if (sharedElementTransitions) {
            supportPostponeEnterTransition();
            // The postponed transition resumes on the next pre-draw, once the list has been laid
            // out. The listener removes itself first so it runs only once, and returning true lets
            // that frame draw.
            recyclerView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                            supportStartPostponedEnterTransition();
                            return true;
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        // Stops any ongoing scroll before the default back handling runs.
        if (recyclerView != null)
            recyclerView.stopScroll();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that item changes do not alter the RecyclerView's own size, which lets it skip
        // some layout passes.
        recyclerView.setHasFixedSize(true);
        // Layout types: 1 = column grid, 2 = adaptive grid, 0 = linear list
        if (getLayoutType() == 1) {
            layoutManager = new ColumnGridLayoutManager(this, getColumnCount());
            recyclerView.setLayoutManager(layoutManager);
            applyItemDecoration(recyclerView, getDecorationType(), getDecorationSpacing());
        } else if (getLayoutType() == 2) {
            layoutManager = new AdaptiveGridLayoutManager(this, getMinColumnWidth(),
                    getMaxColumnWidth(), getGridSpacing(), getWidthRatio(),
                    getHeightRatio(), usesAdaptiveGrid());
            recyclerView.setLayoutManager(layoutManager);
            applyItemDecoration(recyclerView, getDecorationType(), getDecorationSpacing());
        } else if (getLayoutType() == 0) {
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            // A LinearLayoutManager built from only a Context is vertical, so the divider added
            // below draws lines between rows.
            LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
            int decoration = getDecorationType();
            // Decoration type 2 draws dividers between list rows
            if (decoration == 2) {
                recyclerView.addItemDecoration(
                        new DividerItemDecoration(recyclerView.getContext(),
                                llm.getOrientation()));
            }
        }
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        // Initialization runs now unless shouldDelayInit reports a delay and initAllowed is still
        // false.
        if (!shouldDelayInit(this) || initAllowed)
            initialize();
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
