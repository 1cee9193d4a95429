package net.mivorio.dev528355.app520497;

/** Stand-in for the analytics service, which is not rebuilt here: events are dropped. */
public final class Analytics {

    private Analytics() {
    }

    /** Records one event; the stand-in drops it. */
    public static void logEvent(String category, String action, String label) {
    }
}
