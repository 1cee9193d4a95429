/*
 * Puts the outcome of a track info lookup into an Audio602983 activity and switches from dialog 3
 * to dialog 2. The item passed at construction decides the title and description, and a non-null
 * TrackInfo decides artist, album and year. The activity's task is cleared first, and its old info
 * dialog is discarded last, just before showDialog(2).
 */
package net.mivorio.dev528355.app520497;

final class Audio602983_TrackInfoLoadedListener
implements TrackInfoListener
{
    final Audio602983 outer;
    final AudioItem item;
    
    Audio602983_TrackInfoLoadedListener(final Audio602983 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoTask();
        this.outer.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year, so the previous track's values are not
        // shown.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            // The chained assignment sets both album and artist to the empty string.
            this.outer.trackInfoAlbum = (this.outer.trackInfoArtist = "");
            this.outer.trackInfoYear = "";
        }
        // Always cleared. Title and description always come from the item, whatever the lookup
        // returned.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.discardTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
