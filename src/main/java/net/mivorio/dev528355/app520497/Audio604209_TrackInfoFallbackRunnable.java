/*
 * Runnable that swaps dialog 3 for dialog 2 on the given activity. It calls clearTrackInfoTask and
 * discardTrackInfoDialog, writes the item's fields, resets the scroll, and sets showingTrackInfo
 * before showing the dialog.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows the track-info dialog using only the item's title and description, with every other field
 * blanked.
 */
final class Audio604209_TrackInfoFallbackRunnable implements Runnable {
    final Audio604209 audio;
    final AudioItem item;

    Audio604209_TrackInfoFallbackRunnable(Audio604209 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        // discardTrackInfoDialog runs here, before the fields are written, whereas the loaded
        // listener calls it just before showDialog.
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
