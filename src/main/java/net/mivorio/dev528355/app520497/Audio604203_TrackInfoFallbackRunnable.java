/*
 * Runnable built with the activity and one item. run removes dialog 3 and calls resetTrackInfo and
 * prepareTrackInfo before any field is written, then sets the six fields, calls
 * resetTrackInfoScroll, sets showingTrackInfo and shows dialog 2, in that order.
 */
package net.mivorio.dev528355.app520497;

final class Audio604203_TrackInfoFallbackRunnable implements Runnable {

    final Audio604203 outer;
    final AudioItem item;

    Audio604203_TrackInfoFallbackRunnable(final Audio604203 audio604203, final AudioItem item) {
        this.outer = audio604203;
        this.item = item;
    }


    @Override
    public final void run() {
        // Fallback when no track info is available. Only title and description come from the item,
        // and the other fields are blanked.
        outer.removeDialog( 3 );
        outer.resetTrackInfo();
        outer.prepareTrackInfo();
        outer.trackInfoTitle = item.title;
        // These fields get empty strings, not null.
        outer.trackInfoArtist = "" ;
        outer.trackInfoAlbum = "" ;
    	outer.trackInfoYear = "" ;
        outer.trackInfoShoutcast = "" ;
        outer.trackInfoDescription = item.description;
        // Refresh the views after all fields are assigned, because prepareTrackInfo runs before
        // them here.
        outer.resetTrackInfoScroll();
        // The flag is already true before showDialog(2) runs.
        outer.showingTrackInfo = true;
        outer.showDialog( 2 );
    }
}
