/*
 * Runnable that shows dialog 2 for one item without fetched details, after removing dialog 3 and
 * calling clearTrackInfoTask and discardTrackInfoDialog before any field is written.
 */
package net.mivorio.dev528355.app520497;

final class Audio604198_TrackInfoFallbackRunnable implements Runnable {
    final Audio604198 activity;
    private final AudioItem item;

    Audio604198_TrackInfoFallbackRunnable(Audio604198 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.discardTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast become empty strings, so no values from an earlier
        // item stay in these shared fields.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
