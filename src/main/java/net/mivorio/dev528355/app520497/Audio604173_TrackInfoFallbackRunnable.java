/*
 * Shows dialog 2 for an item using only its own title and description, after dialog 3, the pending
 * request state and the old info dialog are torn down. Every text field is overwritten and the
 * scroll is reset, so nothing from an earlier track shows.
 */
package net.mivorio.dev528355.app520497;

/**
 * Fallback that shows track info from the item alone. Artist, album, year and the Shoutcast field
 * are left blank.
 */
final class Audio604173_TrackInfoFallbackRunnable implements Runnable {
    private final Audio604173 audio;

    private final AudioItem item;

    Audio604173_TrackInfoFallbackRunnable(Audio604173 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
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
