/*
 * Listener for one Audio604167 and item; onTrackInfo mixes item data (title, description) with
 * fetched data (artist, album, year), empties shoutcast and hands off to dialog 2.
 */
package net.mivorio.dev528355.app520497;

/**
 * Fills the track info fields for the item and swaps dialog 3 for dialog 2. A null trackInfo leaves
 * artist, album and year as empty strings, never null.
 */
final class Audio604167_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604167 activity;
    final AudioItem item;

    Audio604167_TrackInfoLoadedListener(Audio604167 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // clearTrackInfoState runs right after dialog 3 closes and before any field is written.
        this.activity.clearTrackInfoState();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is emptied on both branches.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll position is reset before showDialog, so the dialog opens at the top.
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        // prepareTrackInfoDialog runs after the fields and flag are set here, whereas the fallback
        // runnable calls it before writing them.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
