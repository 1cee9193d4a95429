/*
 * Starts the app under Robolectric as a command and prints what it shows. main runs this class
 * through JUnitCore and exits with the result. start creates and starts an AppHost with its
 * services, and run follows the launch intent: open builds each activity from an intent and prints
 * its views, an optional screen row is tapped and the screen it starts is opened, the listed views
 * are clicked with a host pump after each, and the last screen is drawn into a PNG. The host is
 * stopped in finally whatever run throws.
 */
package net.mivorio.dev528355.app520497;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the app under Robolectric from the manifest's
 * MAIN/LAUNCHER intent and prints what the launcher shows; with -Dscreen=<title or class> taps
 * that row and prints the screen it opens; -Dpress=<id>,<id> clicks those views of it in turn;
 * the last screen is saved as a PNG to -Dpng (default target/screen.png). AppHost does the host's
 * part: media info for MediaPlayer, the local media server, the services the screens start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Failure traces go to standard output; the exit code is 0 only when the test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost(RuntimeEnvironment.getApplication());
        host.start();
        host.startServices();
        try {
            run(context, host);
        } finally {
            host.stop();
        }
    }

    private static void run(Context context, AppHost host) throws Exception {
        // The package manager resolves the MAIN/LAUNCHER activity, the same one a device launcher
        // would start.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = open(launch);
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            View row = find(activity.findViewById(R.id.recycler), screen);
            if (row == null)
                throw new IllegalArgumentException("no row " + screen);
            row.performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            // No recorded intent means the tapped row started nothing.
            if (started == null)
                throw new IllegalStateException(screen + " is not built in");
            activity = open(started);
            // Pumped so the opened screen's background work can settle, then its views are printed
            // again.
            host.pump(200);
            print(activity);
        }
        // Split on commas with empty entries skipped, so the default empty property makes no
        // presses.
        for (String id : System.getProperty("press", "").split(",")) {
            if (id.isEmpty())
                continue;
            View view = activity.findViewById(
                    context.getResources().getIdentifier(id, "id", context.getPackageName()));
            // The printed flag is false when no view was found or its click reached no listener.
            System.out.println("> press " + id + ": " + (view != null && view.performClick()));
            host.pump(200);
            print(activity);
        }
        save(activity, System.getProperty("png", "target/screen.png"));
    }

    private static Activity open(Intent intent) throws Exception {
        // asSubclass throws when the component names a class that is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
        print(activity);
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(Activity activity) {
        print(activity.findViewById(android.R.id.content), "  ");
    }

    /** Each shown view with an id or text, indented by depth. */
    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Only ids whose top byte is 0x7f, the app package's resource ids, are named; framework
        // and generated ids are left out.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : null;
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        // A view is printed only when it has such an id or non-empty text, but its children are
        // always visited.
        if (id != null || (text != null && !text.isEmpty()))
            System.out.println(indent + view.getClass().getSimpleName()
                    + (id != null ? " #" + id : "") + (text != null ? " \"" + text + "\"" : ""));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }

    /** The row showing that title (or the title of that class), scrolled to and laid out. */
    private static View find(RecyclerView list, String screen) {
        // The screen may be a title or a class name: a row matches when its title equals the given
        // string or the title of that string taken as a class.
        MivorioActivity activity = (MivorioActivity) list.getContext();
        String[] classes = activity.getActivityClasses();
        for (int i = 0; i < classes.length; i++) {
            String title = activity.titleOf(classes[i]);
            if (title.equals(screen) || title.equals(activity.titleOf(screen))) {
                list.scrollToPosition(i);
                // A fixed 480 by 800 measure and layout makes the list bind the scrolled row, so
                // its holder can be found.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                return holder == null ? null : holder.itemView;
            }
        }
        return null;
    }

    private static void save(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The stream is closed even if compress fails; PNG is lossless, so the quality value has
        // no effect.
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + path + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }
}
