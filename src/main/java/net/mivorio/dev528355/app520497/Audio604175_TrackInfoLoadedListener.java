/*
 * Fills Audio604175's track info texts from one item and an optional TrackInfo when a lookup ends,
 * then swaps dialog 3 for dialog 2 scrolled to the top. The item always supplies the title and
 * description.
 */
package net.mivorio.dev528355.app520497;

final class Audio604175_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604175 audio;
    final AudioItem item;

    Audio604175_TrackInfoLoadedListener(final Audio604175 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Without track info, artist, album and year are blank. The shoutcast field is always
        // blank.
        audio.removeDialog(3);
        audio.clearPendingLoad();
        // The item's title is used even when a TrackInfo arrives; only artist, album and year come
        // from the lookup.
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        // The flag is set after the scroll reset and before the dialog is discarded and dialog 2 is
        // shown.
        audio.showingTrackInfo = true;
        audio.discardTrackInfoDialog();
        audio.showDialog(2);
    }
}
