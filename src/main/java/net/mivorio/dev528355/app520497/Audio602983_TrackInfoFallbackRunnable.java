/*
 * Shows dialog 2 for an item that has no looked-up details. Dialog 3 is removed, the activity's
 * task and info dialog are dropped, and only the item's title and description are kept.
 */
package net.mivorio.dev528355.app520497;

final class Audio602983_TrackInfoFallbackRunnable
implements Runnable
{
    final Audio602983 outer;
    final AudioItem item;
    
    Audio602983_TrackInfoFallbackRunnable(final Audio602983 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoTask();
        this.outer.discardTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        // Cleared so the previous track's details are not shown.
        this.outer.trackInfoArtist = (this.outer.trackInfoAlbum = "");
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        // Set last, just before showDialog(2), once every field is in place.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
