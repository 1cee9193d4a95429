/*
 * Runnable that ends a track info fetch which failed to open its source. It closes progress dialog
 * 3 and opens info dialog 2 showing only the item's title and description, with album, artist,
 * year and notes blanked.
 */
package net.mivorio.dev528355.app520497;

final class Audio602831_TrackInfoFallbackRunnable implements Runnable {

    final Audio602831 audio;
    /**
     * Only the title and description of this item are read; its other metadata is ignored.
     */
    final AudioItem item;

    Audio602831_TrackInfoFallbackRunnable(Audio602831 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Ends with the same fields as TrackInfoLoadedListener given null track info. Here
        // prepareTrackInfoDialog runs before the fields are filled.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        
        audio.trackTitle = item.title;
        audio.trackAlbum = "";
        audio.trackArtist = "";
        audio.trackYear = "";
        audio.trackNotes = "";
        audio.trackDescription = item.description;
        
        audio.refreshTrackInfoText();
        
        audio.trackInfoShown = true;

        audio.showDialog(2);
    }
}
