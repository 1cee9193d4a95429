/*
 * Receives the loaded track info for one item and shows it. Progress dialog 3 is removed, the
 * activity's fields are filled from the item and the optional TrackInfo, the text is refreshed,
 * and dialog 2 is prepared and shown.
 */
package net.mivorio.dev528355.app520497;

final class Audio602875_TrackInfoLoadedListener implements TrackInfoListener {
    Audio602875_TrackInfoLoadedListener(Audio602875 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio602875 activity;

    final AudioItem item;

    /**
     * A null trackInfo blanks the fields so nothing from a previous item is shown. Every field is
     * set before showDialog(2).
     */
    @Override
    public void onTrackInfo(net.mivorio.dev528355.app520497.TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.itemName = item.title;
        if (trackInfo != null) {
            activity.year = trackInfo.year;
            activity.artist = trackInfo.artist;
            activity.album = trackInfo.album;
        } else {
            activity.year = "";
            activity.artist = "";
            activity.album = "";
        }

        // extra is blank whatever arrived, and the description is always the item's uri, never
        // text taken from trackInfo.
        activity.extra = "";
        activity.description = item.uri;
        activity.refreshTrackInfoText();
        activity.infoShown = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
