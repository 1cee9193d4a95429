/*
 * Runnable that opens dialog 2 for an AudioItem on Audio604210 without fetched metadata, after
 * removing dialog 3 and resetting the activity's track info state.
 */
package net.mivorio.dev528355.app520497;

final class Audio604210_TrackInfoFallbackRunnable implements Runnable {
    final Audio604210 audio;

    final AudioItem audioItem;

    Audio604210_TrackInfoFallbackRunnable(Audio604210 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Same display as with fetched info, but only title and description are filled.
        // prepareTrackInfo runs before the fields are set.
        audio.prepareTrackInfo();
        audio.trackInfoTitle = audioItem.title;
        // Artist, album, year and shoutcast become empty strings, never null, so no text from an
        // earlier track remains.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.resetTrackInfoScroll();
        // The flag is already true when dialog 2 is shown on the next line.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
