/*
 * Swaps the open track dialog for one that shows only the item's title and description, with the
 * artist, album, year and shoutcast fields blanked.
 */
package net.mivorio.dev528355.app520497;

final class TrackInfoDialogRunnable implements Runnable {
    final Audio602884 audio;
    final AudioItem item;

    TrackInfoDialogRunnable(Audio602884 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The fields are bound only after every one has been assigned, and the flag is set before
        // the dialog is shown.
        audio.bindTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
