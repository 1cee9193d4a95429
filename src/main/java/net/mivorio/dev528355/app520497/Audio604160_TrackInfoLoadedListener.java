/*
 * Receives the TrackInfo loaded for one item and shows it on Audio604160. Dialog 3 is removed and
 * the task cleared first. The title and description are then taken from the item, and artist,
 * album and year from the TrackInfo. The stream text is blanked, the scroll reset, the old dialog
 * discarded and dialog 2 shown.
 */
package net.mivorio.dev528355.app520497;

final class Audio604160_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604160 audio;
    final AudioItem item;

    Audio604160_TrackInfoLoadedListener(final Audio604160 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
        audio.removeDialog(3);
	    audio.clearTrackInfoTask();
        audio.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked so values from an earlier track
        // do not carry over. Title and location always come from the item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
	        audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
	        audio.trackInfoYear = "";
        }
        // The stream text is blank on this path even when trackInfo is present.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        // The flag is set before showDialog(2) so it is already true when the dialog is built.
        audio.showingTrackInfo = true;
	    audio.discardTrackInfoDialog();
        audio.showDialog(2);
    }
}
