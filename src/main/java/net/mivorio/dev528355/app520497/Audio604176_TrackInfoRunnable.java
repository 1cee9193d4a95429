/*
 * A Runnable that shows the track info dialog of the enclosing Audio604176 using only the item's
 * title and description, for when no TrackInfo is at hand. It drops the progress dialog, clears
 * the loading state, blanks artist, album, year and stream, resets the scroll position and shows
 * dialog 2.
 */
package net.mivorio.dev528355.app520497;

/** Track info runnable. */
final class Audio604176_TrackInfoRunnable implements Runnable {

    // Enclosing audio.
    final Audio604176 audio;

    // Playlist item for which info was retrieved.
    final AudioItem item;

    // Constructor.
    Audio604176_TrackInfoRunnable(final Audio604176 audio,
                             final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // Runnable implementation.  Displays track info.
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearLoadingState();
        // Unlike TrackInfoCallback, the dialog is prepared before the fields are set and
        // refreshed.
        audio.prepareTrackDialog();
        audio.trackInfoTitle = item.title;
        // No retrieved info here, so only title and description come from the item.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll reset comes before showDialog(2), so the dialog opens at the top.
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
