/*
 * Shows an Audio604216 item's info dialog when no metadata could be had. Only the title and
 * description come from the item, and artist, album, year and shoutcast are blanked. It follows
 * the same handover from dialog 3 to dialog 2 as Audio604216_TrackInfoLoadedListener, through the
 * same static helpers.
 */
package net.mivorio.dev528355.app520497;

final class Audio604216_TrackInfoFallbackRunnable implements Runnable {
    final Audio604216 audio;
    final AudioItem item;

    Audio604216_TrackInfoFallbackRunnable(Audio604216 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio604216.resetTrackInfo(audio);
        // Here the dialog is prepared before the fields are filled. In Audio604216_TrackInfoLoadedListener it is prepared after.
        Audio604216.prepareTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio604216.discardTrackInfoDialog(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
