package android.support.v4.view;

import android.view.MenuItem;

/**
 * Adapter under the obfuscated name that the sources use for MenuItemCompat: it hands each call on
 * to the real support 28.0.0 class.
 */
public final class g {

    private g() {
    }

    /** MenuItemCompat.collapseActionView(item). */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }

    /** MenuItemCompat.expandActionView(item). */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }
}
