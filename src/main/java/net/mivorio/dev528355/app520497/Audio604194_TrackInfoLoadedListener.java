/*
 * TrackInfoListener for Audio604194 that turns a lookup result into the track info dialog. It
 * resets state, takes the title and description from the item and the artist, album and year from
 * the lookup, and refreshes the views. It then sets showingTrackInfo and calls
 * updateTrackInfoDialog before showing dialog 2.
 */
package net.mivorio.dev528355.app520497;

/**
 * Fills the track info fields from a lookup, removes dialog 3 and then shows dialog 2.
 */
final class Audio604194_TrackInfoLoadedListener implements TrackInfoListener {

    final Audio604194 activity;
    final AudioItem itemCopy;

    Audio604194_TrackInfoLoadedListener(Audio604194 activity,
                   AudioItem item) {
        this.activity = activity;
        itemCopy = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);

        activity.resetTrackInfoState();

        activity.trackInfoTitle = itemCopy.title;
        // A null trackInfo leaves artist, album and year empty. Title and description always come
        // from the item.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is blank on both the null and the non-null path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = itemCopy.description;

        activity.refreshTrackInfoViews();

        activity.showingTrackInfo = true;

        // updateTrackInfoDialog runs after the fields and the flag are set, so it sees the new
        // values.
        activity.updateTrackInfoDialog();

        activity.showDialog(2);
    }
}
