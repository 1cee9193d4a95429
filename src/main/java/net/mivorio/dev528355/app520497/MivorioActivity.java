/*
 * Runs every screen's hooks in a fixed order. onCreate sets the content view, then the title, then
 * the ad refresh, then logs an analytics open event. onPostCreate passes the theme colours to
 * applyColors once the subclass has built its views. The options menu lists the other screens from
 * the class-name array and encodes each item's array index in its id. onOptionsItemSelected then
 * maps a tap back to a class name, which openScreen resolves by reflection and starts. titleOf
 * supplies each screen's display name for both the menu and the lists.
 */
package net.mivorio.dev528355.app520497;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

/**
 * The common screen frame: every screen supplies its layout, title, type and ad decision through
 * the hooks below; the frame sets the title, adds the common options menu (navigation to the
 * other screens named by getActivityClasses()) and refreshes the ad slot.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Menu group of the navigation items; an item's order is its index in getActivityClasses(). */
    static final int NAVIGATION_GROUP = 1000;

    /** Whether the screen waits for a shared-element transition before drawing its list. */
    protected boolean sharedElementTransitions;
    /** Set once a delayed screen may run initialize(). */
    protected boolean initAllowed;

    /** Decides whether a screen shows ads for the ad type it was built with. */
    public static class AdPolicy {
        /** "none" (or no type) means the screen was built without ads. */
        public boolean isAllowed(MivorioActivity activity, String adType) {
            // The check ignores case, so "None" or "NONE" also turns ads off. A null activity or
            // an empty type never gets ads.
            return activity != null && adType != null && adType.length() > 0
                    && !"none".equalsIgnoreCase(adType);
        }
    }

    /** The screen's title. */
    protected String getActivityTitle() {
        // Falls back on the activity's own title, and on "" when the activity has none.
        return getTitle() == null ? "" : getTitle().toString();
    }

    /** The class names of the screens the common menu navigates to. */
    public String[] getActivityClasses() {
        // The array is read again from resources on every call. Building the menu and handling a
        // tap both go through this method, so they see the same array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Sets the screen's content view; called by onCreate before the screen looks up its views. */
    protected void setContentLayout() {
    }

    /** The screen's kind, as analytics names it. */
    protected String getActivityType() {
        return getClass().getSimpleName();
    }

    /** Whether this screen shows ads. */
    protected boolean shouldShowAds() {
        return false;
    }

    /** Refreshes the screen's ad slot; screens add their own ad layouts after calling this. */
    public void refreshAds() {
        // AdManager.refresh() runs only for screens that override shouldShowAds(), which returns
        // false by default.
        if (shouldShowAds())
            AdManager.refresh();
    }

    /** Applies the toolbar theme's background and text colours to the screen's own views. */
    protected void applyColors(int backgroundColor, int textColor) {
    }

    /** Whether initialize() has to wait until initAllowed is set. */
    protected boolean shouldDelayInit(MivorioActivity activity) {
        return false;
    }

    /** Work a recycler screen does once its list is set up. */
    protected void initialize() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view comes first so that the title, the ads and the subclass can reach its
        // views. After that, analytics records the open under the screen's type.
        setContentLayout();
        setActivityTitle(getActivityTitle());
        refreshAds();
        Analytics.logEvent(getActivityType(), "Open", getClass().getSimpleName());
    }

    /** The colours go on once the screen's own onCreate has set up the views they colour. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The background is the theme's colorPrimary. The text colour comes from a context themed
        // with the resource that the toolbar_theme attribute points to.
        int background = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        int text = ThemeUtils.getTextColor(
                ThemeUtils.getThemedContext(this, ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)));
        applyColors(background, text);
    }

    /** Shows the string with that id as the screen's title. */
    public void setActivityTitle(int titleId) {
        setActivityTitle(getString(titleId));
    }

    void setActivityTitle(String title) {
        // Sets both the activity title and the action bar title. When the theme has no action bar,
        // only the activity title is set.
        setTitle(title);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return createOptionsMenu(getMenuInflater(), menu);
    }

    /**
     * Adds the common items to a screen's options menu: one navigation item for each other screen
     * in getActivityClasses(), and Settings.
     */
    public boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        String[] classes = getActivityClasses();
        // A null or empty array gives a menu that holds Settings only.
        if (classes != null && classes.length > 0) {
            SubMenu screens = menu.addSubMenu(Menu.NONE, Menu.NONE, Menu.CATEGORY_SECONDARY,
                    R.string.menu_screens);
            for (int i = 0; i < classes.length; i++) {
                // The current screen is left out whether the array names it fully or by its simple
                // name. Ids still use the array index, so with [A, B, C] shown from B the items
                // get ids FIRST and FIRST+2.
                if (classes[i].equals(getClass().getName())
                        || classes[i].equals(getClass().getSimpleName()))
                    continue;
                // Using order i keeps the submenu in the same order as the array.
                screens.add(NAVIGATION_GROUP, Menu.FIRST + i, i, titleOf(classes[i]));
            }
        }
        menu.add(Menu.NONE, R.id.menu_settings, Menu.CATEGORY_SECONDARY, R.string.settings_title);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings is matched first, by its fixed id, before the navigation group is checked.
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (item.getGroupId() == NAVIGATION_GROUP) {
            String[] classes = getActivityClasses();
            // Undoes the id encoding (id minus FIRST gives the array index). An index outside the
            // current array falls through to the superclass.
            int index = item.getItemId() - Menu.FIRST;
            if (index >= 0 && index < classes.length)
                return openScreen(classes[index]);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the screen with that class name (a simple name is taken in the app's package); false
     * when no such screen is built in.
     */
    boolean openScreen(String className) {
        // A name with no dot is treated as a simple name: "Demo" becomes the package name plus
        // ".Demo".
        if (className.indexOf('.') < 0)
            className = getPackageName() + "." + className;
        try {
            startActivity(new Intent(this, Class.forName(className)));
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** A screen's title: its string {@code <SimpleName>_activity_title}, else its simple name. */
    String titleOf(String className) {
        // Example: "a.b.Demo" gives "Demo", and the lookup is for the string Demo_activity_title.
        // getIdentifier returns 0 when no such string exists, and then the simple name is shown.
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        int id = getResources().getIdentifier(simpleName + "_activity_title", "string",
                getPackageName());
        return id != 0 ? getString(id) : simpleName;
    }
}
