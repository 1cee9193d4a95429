/*
 * Receives the outcome of a track info lookup for one AudioItem and turns it into the activity's
 * info fields before opening dialog 2. The stored item supplies title and description, and the
 * TrackInfo supplies artist, album and year. The stats text is always cleared. Unlike the fallback
 * runnable, this listener calls discardTrackInfoDialog only after every field has been written.
 */
package net.mivorio.dev528355.app520497;

final class Audio604227_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604227 activity;
    final AudioItem audioItem;

    Audio604227_TrackInfoLoadedListener(Audio604227 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * Shows the info dialog whether or not track info arrived. Dialog 3 is removed first and
     * dialog 2 is shown last.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.infoTitle = this.audioItem.title;
        // A null trackInfo still leads to the dialog, with artist, album and year set to empty
        // strings rather than null.
        if (trackInfo != null) {
            // Values are copied as given, so a TrackInfo with null members passes those nulls on
            // to the activity.
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.audioItem.description;
        this.activity.resetTrackInfoScroll();
        // Set before showDialog(2) is called.
        this.activity.infoDialogRequested = true;
        this.activity.discardTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
