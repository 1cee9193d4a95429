/*
 * Listener that receives a TrackInfo lookup result for Audio604193 and turns it into the track
 * info dialog. It writes the item's title and description and the lookup's artist, album and year
 * into the activity's fields, then refreshes the views. Only after that does it call
 * prepareTrackDialog and show dialog 2, whereas the fallback runnable calls prepareTrackDialog
 * before the fields are filled.
 */
package net.mivorio.dev528355.app520497;

final class Audio604193_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604193 activity;
    final AudioItem item;

    Audio604193_TrackInfoLoadedListener(Audio604193 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
        // year so that values from an earlier track do not remain. Shoutcast is always blank here.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The views are refreshed only after all six fields are set, so they show the complete new
        // values.
        this.activity.refreshTrackInfoViews();
        // The flag is set before showDialog so that dialog creation sees track info as showing.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackDialog();
        this.activity.showDialog(2);
    }
}
