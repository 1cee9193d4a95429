/*
 * Called with the result of a track lookup for one item. The progress dialog and request state are
 * cleared, the dialog texts are rebuilt from the item plus the lookup, and dialog 2 opens at its
 * top.
 */
package net.mivorio.dev528355.app520497;

/**
 * Fills the activity's track info fields from the item and the looked-up info, then swaps dialog 3
 * for dialog 2.
 */
final class Audio604173_TrackInfoLoadedListener implements TrackInfoListener {
    private final Audio604173 audio;

    private final AudioItem item;

    Audio604173_TrackInfoLoadedListener(Audio604173 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        // The title comes from the item even when a TrackInfo arrives, so the lookup never renames
        // the track.
        audio.trackInfoTitle = item.title;
        // With no info, artist, album and year are blank. Title and description still come from
        // the item.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast section is blanked on both paths, so only artist, album and year depend on
        // the lookup.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        // Set before showDialog so the dialog sees the info as showing.
        audio.showingTrackInfo = true;
        audio.discardTrackInfoDialog();
        audio.showDialog(2);
    }
}
