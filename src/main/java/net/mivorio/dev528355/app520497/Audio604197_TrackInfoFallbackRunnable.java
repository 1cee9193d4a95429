/*
 * Runnable that opens the track-info dialog with only the item's own data. After it removes dialog
 * 3, clears the activity's info and discards the old info dialog, it sets title and description
 * from the item and blanks artist, album, year and shoutcast. It then updates the text and shows
 * dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604197_TrackInfoFallbackRunnable implements Runnable {
    final Audio604197 audio;
    final AudioItem item;

    Audio604197_TrackInfoFallbackRunnable(Audio604197 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.discardTrackInfoDialog();
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = this.item.description;
        audio.trackInfoShoutcast = "";
        audio.updateTrackInfoText();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
