/*
 * Fills an Audio604169's track info fields from a captured AudioItem when no lookup result exists,
 * then shows dialog 2. run() removes dialog 3, clears the lookup state and discards the old
 * dialog. It then writes the title and description, blanks artist, album, year and the Shoutcast
 * field, resets the scroll and sets showingTrackInfo.
 */
package net.mivorio.dev528355.app520497;

final class Audio604169_TrackInfoFallbackRunnable implements Runnable {
    final Audio604169 audio;
    final AudioItem item;

    Audio604169_TrackInfoFallbackRunnable(Audio604169 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;

    }


    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // The dialog is discarded before the fields are filled, unlike the path with a lookup
        // result.
        audio.discardTrackInfoDialog();

        audio.trackInfoTitle = item.title;
        // This path has no lookup data, so only title and description come from the item.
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
