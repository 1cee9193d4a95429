/*
 * Runnable that opens the track info dialog for an item without looked-up metadata, using only the
 * item's title and description.
 */
package net.mivorio.dev528355.app520497;

final class Audio604226_TrackInfoFallbackRunnable
        implements Runnable {
    final Audio604226 activity;
    final AudioItem item;

    Audio604226_TrackInfoFallbackRunnable(Audio604226 audio, AudioItem item) {
        super();
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback that fills the same fields as the track info listener, with artist, album and
        // year blank. showDialog(2) comes last so the dialog sees them.
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        // The new dialog starts scrolled to the top.
        activity.resetTrackInfoScroll();
        activity.mTrackInfoTitle = item.title;
        activity.mTrackInfoArtist = "";
        activity.mTrackInfoAlbum = "";
        activity.mTrackInfoYear = "";
        activity.mTrackInfoShoutcast = "";
        activity.mTrackInfoDescription = item.description;
        // The old dialog is removed so that showDialog(2) creates it afresh for this item.
        activity.discardTrackInfoDialog();
        activity.mShowingTrackInfo = true;
        activity.showDialog(2);
    }
}
