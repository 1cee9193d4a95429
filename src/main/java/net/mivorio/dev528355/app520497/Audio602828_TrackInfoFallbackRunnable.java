/*
 * Runnable that ends an Audio602828 track-info request without fetched data. It removes dialog 3,
 * calls clearTrackInfoTask() and discardTrackInfoDialog() before writing any field, and then opens
 * dialog 2 with only the item's own title and description.
 */
package net.mivorio.dev528355.app520497;

final class Audio602828_TrackInfoFallbackRunnable implements Runnable {
    final Audio602828 outer;
    final AudioItem item;

    Audio602828_TrackInfoFallbackRunnable(Audio602828 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    /**
     * Fallback that shows dialog 2 with only the title and description; artist, album, year and
     * shoutcast are cleared.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.discardTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        // Set before showDialog(2), so the flag is already true when dialog 2 is created and
        // prepared.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
