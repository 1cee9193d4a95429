/*
 * Finishes a track-info request in Audio602808 without loaded metadata. It removes dialog 3 and
 * calls the Audio602808 helpers. It then fills the info fields from the AudioItem alone, leaving
 * artist, album, year and comment blank, and opens dialog 2.
 */
package net.mivorio.dev528355.app520497;

/**
 * Fallback that opens the info dialog with only the item's title and description, all other fields
 * blank.
 */
final class Audio602808_TrackInfoFallbackRunnable implements Runnable {
    final Audio602808 audio;
    final AudioItem item;

    Audio602808_TrackInfoFallbackRunnable(Audio602808 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // prepareTrackInfoDialog() runs here before the fields are filled, while
        // Audio602808_TrackInfoLoadedListener calls it after filling them, just before
        // showDialog(2).
        audio.prepareTrackInfoDialog();
        audio.infoTitle = this.item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = this.item.description;
        audio.refreshTrackInfoText();
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
