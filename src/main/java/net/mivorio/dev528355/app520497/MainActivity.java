/*
 * Lists every class name from the shared screen array as a tappable text row and opens the
 * matching screen when a row is tapped. The hook overrides give MivorioRecyclerActivity this
 * screen's layout, its title and its list geometry: one column, no adaptive grid, width and height
 * ratios of 1. The adapter is built from getActivityClasses(). It uses the inherited titleOf to
 * label rows and openScreen to start the chosen class, so the labels and the navigation match the
 * options menu of every other screen.
 */
package net.mivorio.dev528355.app520497;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The start: lists the screens of R.array.activity_000_classes by title; a tap opens one. */
public class MainActivity extends MivorioRecyclerActivity {

    @Override
    protected String getActivityTitle() {
        return getString(R.string.app_name);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.launcher_main);
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        // The class array is read once, when the adapter is made; every row binds and clicks
        // against that same array.
        return new ScreenAdapter(getActivityClasses());
    }

    @Override
    protected int getLayoutType() {
        return 0;
    }

    @Override
    protected int getColumnCount() {
        return 1;
    }

    @Override
    protected int getMinColumnWidth() {
        return 160;
    }

    @Override
    protected int getMaxColumnWidth() {
        return 320;
    }

    @Override
    protected int getGridSpacing() {
        return 8;
    }

    @Override
    protected float getWidthRatio() {
        return 1f;
    }

    @Override
    protected float getHeightRatio() {
        return 1f;
    }

    @Override
    protected boolean usesAdaptiveGrid() {
        return false;
    }

    @Override
    protected int getDecorationType() {
        return 2;
    }

    @Override
    protected float getDecorationSpacing() {
        return 8f;
    }

    /** One row for each screen class name: its title; a tap starts it. */
    class ScreenAdapter extends RecyclerView.Adapter<ScreenAdapter.Row> {
        private final String[] classes;

        ScreenAdapter(String[] classes) {
            this.classes = classes;
        }

        @Override
        public Row onCreateViewHolder(ViewGroup parent, int viewType) {
            // The root of simple_list_item_1 is a TextView, which is why the cast holds.
            // attachToRoot is false because the RecyclerView adds the row to itself.
            return new Row((TextView) LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(Row row, int position) {
            // Titles go through titleOf, so a class with no matching _activity_title string shows
            // its simple name.
            row.text.setText(titleOf(classes[position]));
        }

        @Override
        public int getItemCount() {
            return classes.length;
        }

        class Row extends RecyclerView.ViewHolder implements View.OnClickListener {
            final TextView text;

            Row(TextView text) {
                super(text);
                this.text = text;
                // The whole row is the click target, and the holder itself handles the tap.
                text.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition returns NO_POSITION while a row is being removed or has not
                // yet been laid out. Skipping that case keeps classes from being indexed at -1.
                int position = getAdapterPosition();
                // When the class name does not resolve, openScreen returns false and the tap does
                // nothing.
                if (position != RecyclerView.NO_POSITION)
                    openScreen(classes[position]);
            }
        }
    }
}
