/*
 * Handles the outcome of a track info fetch for one item on Audio602887: it closes the progress
 * dialog, clears the fetch state, fills the activity's trackInfo fields from the item and the
 * loaded info, and opens the info dialog.
 */
package net.mivorio.dev528355.app520497;

final class Audio602887_TrackInfoLoadedListener implements TrackInfoListener {
    final AudioItem item;
    final Audio602887 activity;

    Audio602887_TrackInfoLoadedListener(Audio602887 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // The title always comes from the item, whatever the loaded info holds.
        activity.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked, so values from an earlier track
        // do not remain.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // trackInfoShoutcast is blanked on this path even when info was loaded.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.populateTrackInfo();
        // The flag is set before the views are refreshed and the dialog is shown.
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoViews();
        activity.showDialog(2);
    }
}
