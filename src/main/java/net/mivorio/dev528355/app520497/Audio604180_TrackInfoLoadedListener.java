/*
 * Listener made for one item that shows a TrackInfo lookup result in the Audio604180 info dialog.
 * onTrackInfo drops the lookup state, takes the title and description from the item and the other
 * fields from the result, and resets the scroll. It discards the built dialog just before showing
 * it, so the dialog is created again with these fields.
 */
package net.mivorio.dev528355.app520497;

final class Audio604180_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604180 activity;
    final AudioItem item;

    Audio604180_TrackInfoLoadedListener(Audio604180 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked so no earlier track's values
        // remain.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // This path never has Shoutcast data, so the field is always cleared.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.discardTrackInfoDialog();
        activity.showDialog(2);
    }
}
