/*
 * Runs on the activity to show dialog 2 from the item alone: it removes dialog 3, resets and
 * prepares the dialog state through Audio604219's static helpers, then fills the activity's track
 * fields before showing.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows the track-details dialog using only the item's title and description. All other fields are
 * cleared.
 */
final class Audio604219_ShowTrackRunnable implements Runnable {
    Audio604219_ShowTrackRunnable(final Audio604219 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3: loading, dialog 2: track details
        activity.removeDialog(3);
        Audio604219.resetTrackDialog(activity);
        // Preparation runs here before the fields are set, unlike the callback, which prepares
        // only after filling them.
        Audio604219.prepareTrackDialog(activity);
        activity.title = item.title;
        activity.artist = "";
        activity.album = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio604219.resetTrackInfoScroll(activity);
        activity.trackInfoShown = true;
        // The loading dialog was removed first, so only the details dialog stays visible.
        activity.showDialog(2);
    }

    private final Audio604219 activity;
    private final AudioItem item;
}
