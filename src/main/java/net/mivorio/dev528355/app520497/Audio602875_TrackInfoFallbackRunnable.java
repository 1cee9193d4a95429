/*
 * Shows the track info dialog with fallback values when an item's info can't be read. Progress
 * dialog 3 is removed, only the item's title and its uri as the description are filled, the text
 * is refreshed, and dialog 2 is shown.
 */
package net.mivorio.dev528355.app520497;

final class Audio602875_TrackInfoFallbackRunnable implements Runnable {
    Audio602875_TrackInfoFallbackRunnable(Audio602875 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio602875 activity;

    final AudioItem item;

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.itemName = item.title;
        activity.year = "";
        activity.artist = "";
        activity.album = "";
        activity.extra = "";
        activity.description = item.uri;
        activity.refreshTrackInfoText();
        activity.infoShown = true;
        activity.showDialog(2);
    }
}
