/*
 * Takes the result of a track-info fetch for one item, copies it into the outer Audio602819 and
 * then shows dialog 2. The title and description always come from the item. Artist, album and year
 * come from the TrackInfo, and the Shoutcast field is blanked on every call. The outer's
 * applyTrackInfo() runs once all fields are set, and prepareTrackInfoDialog() runs just before
 * showDialog(2).
 */
package net.mivorio.dev528355.app520497;

final class Audio602819_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio602819 outer;
    final AudioItem item;

    Audio602819_TrackInfoLoadedListener(Audio602819 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.onTrackInfoReceived();
        this.outer.trackTitle = this.item.title;
        // A null TrackInfo blanks artist, album and year, so values from an earlier track never
        // carry over into this dialog.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }

        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        // All track fields are set before they are applied and the dialog is prepared and shown.
        this.outer.applyTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
