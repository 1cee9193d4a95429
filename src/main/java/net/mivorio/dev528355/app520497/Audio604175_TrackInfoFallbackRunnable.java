/*
 * Shows dialog 2 for an Audio604175 item from its own title and description when no lookup data
 * exists. Dialog 3, the pending load and the old info dialog go first, every text is rewritten,
 * and the scroll is reset.
 */
package net.mivorio.dev528355.app520497;

final class Audio604175_TrackInfoFallbackRunnable implements Runnable {
    final Audio604175 audio;
    final AudioItem item;

    Audio604175_TrackInfoFallbackRunnable(final Audio604175 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows only the item's own title and description. The state update runs before the fields
        // are filled and before the flag is set.
        audio.removeDialog(3);
        audio.clearPendingLoad();
        audio.discardTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        // The flag is set only after every text field is written, right before showDialog(2).
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
