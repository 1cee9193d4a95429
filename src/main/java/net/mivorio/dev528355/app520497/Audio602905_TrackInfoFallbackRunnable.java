/*
 * Dismisses dialog 3, then fills the activity's track-info fields from the AudioItem alone and
 * shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio602905_TrackInfoFallbackRunnable implements Runnable {
    final Audio602905 audio;
    final AudioItem item;

    Audio602905_TrackInfoFallbackRunnable(Audio602905 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Same as the null-trackInfo case in Audio602905_TrackInfoLoadedListener, except that prepareTrackInfoDialog() runs before the
     * fields are filled rather than after.
     */
    @Override
    public final void run() {
    	audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.prepareTrackInfoDialog();
        // Only the title and description come from the item; artist, album, year and shoutcast are
        // explicitly set to empty strings after clearTrackInfo.
        audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Called only after all six fields are assigned, so the refresh sees the item's values
        // rather than the cleared state.
        this.audio.refreshTrackInfoText();
        this.audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
