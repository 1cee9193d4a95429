/*
 * Fills Audio604221's info fields from an AudioItem alone, after resetting and preparing the
 * dialog state, then shows dialog 2 with showingTrackInfo set.
 */
package net.mivorio.dev528355.app520497;

final class Audio604221_TrackInfoFallbackRunnable implements Runnable {
    final Audio604221 audio;
    final AudioItem item;

    Audio604221_TrackInfoFallbackRunnable(Audio604221 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.prepareTrackInfoDialog();
        // The item's uri is stored as the location, while title, artist, album and comment are
        // blanked rather than taken from the item.
        this.audio.infoLocation = this.item.uri;
        this.audio.trackInfoTitle = "";
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.infoComment = "";
        this.audio.trackInfoDescription = this.item.description;
        // Fields are filled before showDialog(2) so the dialog shows this item.
        this.audio.applyTrackInfoToViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
