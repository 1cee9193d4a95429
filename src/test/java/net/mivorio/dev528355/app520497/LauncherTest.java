package net.mivorio.dev528355.app520497;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** The launcher as a test lists it: the array's screens, then the launcher and this class. */
    public static class ListingLauncher extends MainActivity {
        @Override
        public String[] getActivityClasses() {
            List<String> classes = new ArrayList<>(Arrays.asList(super.getActivityClasses()));
            classes.add(MainActivity.class.getName());
            classes.add(ListingLauncher.class.getName());
            return classes.toArray(new String[0]);
        }
    }

    static List<String> rows(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // tall enough that every row is laid out, however many screens the array lists
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 100000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++)
            rows.add(((TextView) row(recycler, i)).getText().toString());
        return rows;
    }

    /** The row at that position, scrolled into view (the list is longer than the screen). */
    static View row(RecyclerView recycler, int position) {
        recycler.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void manifestLauncherListsTheArraysScreensByTitle() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        List<String> expected = new ArrayList<>();
        for (String className : context.getResources().getStringArray(R.array.activity_000_classes))
            expected.add(launcher.titleOf(className));
        assertEquals(expected, rows(launcher));
        assertEquals(context.getString(R.string.app_name), launcher.getTitle().toString());
    }

    @Test
    public void tappingARowStartsThatScreen() {
        ListingLauncher launcher = Robolectric.buildActivity(ListingLauncher.class).setup().get();
        String[] classes = launcher.getActivityClasses();
        List<String> rows = rows(launcher);
        assertEquals(classes.length, rows.size());
        assertEquals("MainActivity", rows.get(rows.size() - 2));

        RecyclerView recycler = launcher.findViewById(R.id.recycler);
        for (int i = 0; i < classes.length; i++) {
            row(recycler, i).performClick();
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
        }
    }
}
