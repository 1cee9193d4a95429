package net.mivorio.dev528355.app520497;

/** Track info runnable. */
final class TrackInfoRunnable implements Runnable {

    // Enclosing audio.
    final Audio604176 audio;

    // Playlist item for which info was retrieved.
    final AudioItem item;

    // Constructor.
    TrackInfoRunnable(final Audio604176 audio,
                             final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // Runnable implementation.  Displays track info.
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio604176.clearLoadingState(audio);
        // Unlike TrackInfoCallback, the dialog is prepared before the fields are set and
        // refreshed.
        Audio604176.prepareTrackDialog(audio);
        audio.trackInfoTitle = item.title;
        // No retrieved info here, so only title and description come from the item.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio604176.refreshTrackInfo(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
