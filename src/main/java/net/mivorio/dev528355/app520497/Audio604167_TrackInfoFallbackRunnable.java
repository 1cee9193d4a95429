/*
 * Runnable for one activity and item that covers the case with no fetched track details; run
 * removes dialog 3, calls clearTrackInfoState and prepareTrackInfoDialog, then writes the fields
 * and opens dialog 2.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * set to empty strings so that no values from an earlier item remain.
 */
final class Audio604167_TrackInfoFallbackRunnable implements Runnable {
    final Audio604167 activity;
    final AudioItem item;

    Audio604167_TrackInfoFallbackRunnable(Audio604167 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoState();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Scroll is reset and showingTrackInfo set true only after every field is written, and
        // before showDialog(2).
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
