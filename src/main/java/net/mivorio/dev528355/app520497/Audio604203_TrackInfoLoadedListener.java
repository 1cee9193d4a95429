/*
 * Listener for one item, called through onTrackInfo. It removes dialog 3, calls resetTrackInfo,
 * writes title and description from the item and artist, album and year from the TrackInfo, then
 * calls resetTrackInfoScroll, sets showingTrackInfo, calls prepareTrackInfo and shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604203_TrackInfoLoadedListener implements TrackInfoListener {

    final Audio604203 outer;
    final AudioItem item;

    Audio604203_TrackInfoLoadedListener(final Audio604203 audio604203, final AudioItem item) {
        this.outer = audio604203;
        this.item = item;
    }


    @Override
    public final void onTrackInfo( TrackInfo trackInfo ) {
        // Dialog 3 is removed first so it does not stay up behind dialog 2.
        outer.removeDialog( 3 );
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year rather than keeping values from an
        // earlier track.
        if ( trackInfo != null ) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "" ;
            outer.trackInfoAlbum = "" ;
            outer.trackInfoYear = "" ;
        }
        // Shoutcast is emptied on both branches.
        outer.trackInfoShoutcast = "" ;
        outer.trackInfoDescription = item.description;
        // Views are refreshed only after every field is set. showingTrackInfo must be true before
        // dialog 2 is shown.
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        // prepareTrackInfo comes after the fields here, while the fallback runnable calls it
        // before them.
        outer.prepareTrackInfo();
        outer.showDialog( 2 );
    }
}
