package net.mivorio.dev528355.app520497;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ads and only
 * lets the screens' ad calls run. The ad slot stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Loads a banner into the screen's ad slot; the stand-in leaves the slot empty. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /** Shows a banner for that placement in the ad slot; the stand-in leaves the slot empty. */
    public static void showBanner(Activity activity, LinearLayout adLayout,
            AdTypes.Placement placement) {
    }

    /** Asks for fresh ads on the next load; the stand-in has none. */
    public static void refresh() {
    }
}
