/*
 * Shows Audio604190's track-info dialog (id 2) for an item without any looked-up details. It
 * closes dialog 3, clears the stored task and discards the old dialog, then fills the fields from
 * the item alone. Finally it resets the scroll, marks track info as showing and opens dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604190_TrackInfoFallbackRunnable implements Runnable {
    final Audio604190 audio;
    final AudioItem item;

    Audio604190_TrackInfoFallbackRunnable(Audio604190 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();

        // Show the Track Info dialog
        audio.discardTrackInfoDialog();
        // Title and description come from the item. Artist, album, year and shoutcast are always
        // empty here.
        audio.trackTitle = item.title; // Preserve the original title
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
