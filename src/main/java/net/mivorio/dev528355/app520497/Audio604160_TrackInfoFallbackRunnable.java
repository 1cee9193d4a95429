/*
 * Ends a failed track info request on Audio604160 using the item's own data. Dialog 3 is removed,
 * the task cleared and the old dialog discarded. The title and description then come from the
 * item, the other fields are blanked, and dialog 2 is shown.
 */
package net.mivorio.dev528355.app520497;

final class Audio604160_TrackInfoFallbackRunnable implements Runnable {
    final Audio604160 audio;
    final AudioItem item;

    Audio604160_TrackInfoFallbackRunnable(final Audio604160 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
	    audio.clearTrackInfoTask();
	    // Here the old dialog is discarded before the fields are set, whereas the loaded path
	    // discards it only just before showDialog(2).
	    audio.discardTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
	    audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
