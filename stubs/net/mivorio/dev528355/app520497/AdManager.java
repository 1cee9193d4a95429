package net.mivorio.dev528355.app520497;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ads and only
 * lets the screens' ad calls run.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Asks for fresh ads on the next load; the stand-in has none. */
    public static void refresh() {
    }
}
