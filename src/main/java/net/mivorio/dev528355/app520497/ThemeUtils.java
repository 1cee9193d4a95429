/*
 * Static helpers over theme attributes, with no state of their own. resolveColor and
 * resolveResourceId read an attribute through Theme.resolveAttribute. getThemedContext wraps a
 * context in a style so the same lookups read that style. Control colours come either from a
 * themed context, through its primary and secondary text colours, or from a background colour
 * alone, as black or white by luminance and a half-and-half blend. Many methods are other names
 * forwarding to these; an unresolved attribute gives 0, which as a colour is fully transparent
 * black.
 */
package net.mivorio.dev528355.app520497;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme. A screen tints its controls with the foreground
 * colour of its toolbar style (R.attr.toolbar_theme), taken either from the style's themed context
 * (getThemedContext) or from the style's background colour (obtainTheme), and dims the inactive
 * controls from there.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme points at, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so attributes that point at other attributes or resources are
        // followed to the end.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    /** The colour an attribute of the context's theme holds. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // A resource id means the value is a colour or colour-state-list resource, whose default
        // colour is returned; otherwise data already holds the ARGB value.
        if (value.resourceId != 0)
            return context.getResources().getColor(value.resourceId, context.getTheme());
        return value.data;
    }

    /** The context themed by the style with that id (the context itself for 0). */
    public static Context getThemedContext(Context context, int styleId) {
        // ContextThemeWrapper applies the style over the context's theme, so attributes the style
        // does not set still resolve from the context.
        return styleId == 0 ? context : new ContextThemeWrapper(context, styleId);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The primary text colour of the style with that id, applied over the context's theme. */
    public static int getTextColor(Context context, int styleId) {
        return getTextColor(getThemedContext(context, styleId));
    }

    /** The text colour of the style with that id. */
    public static int getThemeTextColor(Context context, int styleId) {
        return getTextColor(context, styleId);
    }

    /**
     * The colour for inactive controls: the active colour at the opacity of the themed context's
     * secondary text colour.
     */
    public static int getSecondaryTextColor(Context themedContext, int activeColor) {
        TypedArray a = themedContext.obtainStyledAttributes(
                new int[] {android.R.attr.textColorSecondary});
        // If the theme has no secondary text colour, the active colour is its own fallback, so the
        // inactive colour keeps the active alpha.
        int secondary = a.getColor(0, activeColor);
        a.recycle();
        // Keeps the active RGB and takes only the alpha: active 0xFFFFFFFF with a secondary alpha
        // of 0x80 gives 0x80FFFFFF.
        return (activeColor & 0x00FFFFFF) | (Color.alpha(secondary) << 24);
    }

    /** The background colour (colorPrimary) of the style with that id. */
    public static int obtainTheme(Context context, int styleId) {
        return resolveColor(getThemedContext(context, styleId), R.attr.colorPrimary);
    }

    /** The background colour of the style with that id. */
    public static int resolveStyle(Context context, int styleId) {
        return obtainTheme(context, styleId);
    }

    /** The background colour of the style with that id. */
    public static int getPrimaryColor(Context context, int styleId) {
        return obtainTheme(context, styleId);
    }

    /** The background colour of a themed context. */
    public static int getPrimaryColor(Context themedContext) {
        return resolveColor(themedContext, R.attr.colorPrimary);
    }

    /** Black or white, whichever reads better on that background colour. */
    public static int getContrastColor(int backgroundColor) {
        // Weighted brightness from 0 to 1, alpha ignored: pure red gives 0.299, so white text;
        // yellow (255, 255, 0) gives 0.886, so black.
        double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The foreground colour of a themed context. */
    public static int getForegroundColor(Context themedContext) {
        return getTextColor(themedContext);
    }

    /** The foreground colour on that background colour. */
    public static int getForegroundColor(int backgroundColor) {
        return getContrastColor(backgroundColor);
    }

    /** The inactive colour in a themed context. */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        return getSecondaryTextColor(themedContext, activeColor);
    }

    /** The inactive colour on that background colour: the active colour half blended into it. */
    public static int getInactiveColor(int backgroundColor, int activeColor) {
        return blendColor(backgroundColor, activeColor);
    }

    /** The colour half way between the two. */
    public static int blendColor(int color1, int color2) {
        // Integer halving truncates, so 255 and 0 give 127 on each channel, alpha included: opaque
        // with transparent gives half transparent.
        return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 2,
                (Color.red(color1) + Color.red(color2)) / 2,
                (Color.green(color1) + Color.green(color2)) / 2,
                (Color.blue(color1) + Color.blue(color2)) / 2);
    }

    /** The theme the activity runs with: its own manifest theme, else the application's; 0 if unknown. */
    public static int getThemeResId(Activity activity) {
        try {
            // The theme comes from the manifest, so a theme set later with setTheme is not
            // reflected; a component missing from the manifest gives 0.
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0)
                    .getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
