/*
 * Fills the enclosing Audio604176's track info fields once retrieval for one playlist item has
 * finished, then swaps the progress dialog for the info dialog. The item supplies the title and
 * description, and the TrackInfo supplies artist, album and year. Both references are fixed at
 * construction, so one instance serves exactly one item for one activity.
 */
package net.mivorio.dev528355.app520497;

/** Track info callback. */
final class Audio604176_TrackInfoCallback implements TrackInfoListener {

    // Enclosing audio.
    final Audio604176 audio;

    // Playlist item for which info was retrieved.
    final AudioItem item;

    // Constructor.
    Audio604176_TrackInfoCallback(final Audio604176 audio,
                             final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // Handle loaded track info.
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.clearLoadingState();
        audio.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, so values from an earlier track are not left
        // behind.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Nothing in this callback fills the stream field, so that section stays empty for every
        // item handled here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();

        // The flag and dialog preparation come after the fields are filled, so the dialog picks up
        // the new values.
        audio.showingTrackInfo = true;
        audio.prepareTrackDialog();
        audio.showDialog(2);
    }

}
