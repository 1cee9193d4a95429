/*
 * Turns a TrackInfo for one AudioItem into the Audio604153's info dialog: dialog 3 is removed, the
 * text fields are filled from the item and the TrackInfo, the scroll is reset and showingTrackInfo
 * is set, and only then is the old dialog 2 discarded and a new one shown.
 */
package net.mivorio.dev528355.app520497;

/**
 * Fills the activity's track info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Audio604153_TrackInfoLoadedListener implements TrackInfoListener {

    final Audio604153 activity;
    final AudioItem item;

    Audio604153_TrackInfoLoadedListener(Audio604153 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        // The fields are set after clearTrackInfoTask() and before resetTrackInfoScroll().
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, showing only the item's title and description.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            // Show nothing for the Artist, Album and Year
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always emptied, even when track info exists.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // Unlike the fallback runnable, which discards dialog 2 before writing any field, this
        // discards it only after all fields are set, just before showDialog(2).
        activity.discardTrackInfoDialog();
        activity.showDialog(2);
    }
}
