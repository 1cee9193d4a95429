/*
 * Fills the outer Audio602819's track fields from the item alone, for when no track info was
 * obtained, and then shows dialog 2. It removes dialog 3 and runs the outer's
 * onTrackInfoReceived() and prepareTrackInfoDialog() before any field is set. After that it
 * applies the new values and sets showingTrackInfo ahead of showDialog(2).
 */
package net.mivorio.dev528355.app520497;

final class Audio602819_TrackInfoFallbackRunnable implements Runnable {
    final Audio602819 outer;
    final AudioItem item;

    Audio602819_TrackInfoFallbackRunnable(Audio602819 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.onTrackInfoReceived();
        this.outer.prepareTrackInfoDialog();
        // No track info is available on this path, so only the item's title and description are
        // filled in and the rest are blanked.
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.applyTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
