/*
 * Track-info listener that copies a lookup result into the activity's track-info fields and opens
 * dialog 2. It keeps the activity and the item it was created for, so every callback fills the
 * dialog for that item rather than for whatever is pending when the result arrives.
 */
package net.mivorio.dev528355.app520497;

final class Audio604209_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604209 audio;
    final AudioItem item;

    Audio604209_TrackInfoLoadedListener(Audio604209 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Dialog 3 and the progress dialog are removed before dialog 2 is shown. Title and description
     * always come from the item. A null trackInfo blanks artist, album and year, and shoutcast is
     * always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        // Called only after all fields are set and showingTrackInfo is true, immediately before
        // showDialog(2).
        audio.discardTrackInfoDialog();
        audio.showDialog(2);
    }
}
