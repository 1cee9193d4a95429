package net.mivorio.dev528355.app520497;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme points at, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    /** The colour an attribute of the context's theme holds. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        if (value.resourceId != 0)
            return context.getResources().getColor(value.resourceId, context.getTheme());
        return value.data;
    }

    /** The context themed by the style with that id (the context itself for 0). */
    public static Context getThemedContext(Context context, int styleId) {
        return styleId == 0 ? context : new ContextThemeWrapper(context, styleId);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme the activity runs with: its own manifest theme, else the application's; 0 if unknown. */
    public static int getThemeResId(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0)
                    .getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
