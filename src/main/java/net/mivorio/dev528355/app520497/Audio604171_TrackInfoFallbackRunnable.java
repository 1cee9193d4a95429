/*
 * Shows the activity's dialog 2 for one item, using only what the item itself carries. run()
 * removes dialog 3, clears the track fields and calls prepareTrackInfoDialog() before filling
 * them. The title and description come from the item and every other text is set to an empty
 * string. The scroll is then reset and showingTrackInfo set just before showDialog(2).
 */
package net.mivorio.dev528355.app520497;

final class Audio604171_TrackInfoFallbackRunnable implements Runnable {
    final Audio604171 activity;
    final AudioItem item;
    
    Audio604171_TrackInfoFallbackRunnable(final Audio604171 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
