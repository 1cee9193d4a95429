/*
 * Success listener for the track info lookup on Audio602992. Title and description come from the
 * item, while artist, album and year come from the TrackInfo. The listener then discards the old
 * dialog and opens dialog 2.
 */
package net.mivorio.dev528355.app520497;

// Fills the track info dialog from the loaded track info, if any.
final class Audio602992_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio602992 owner;
    final AudioItem item;

    Audio602992_TrackInfoLoadedListener(Audio602992 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Clears the earlier dialog and fields first so that nothing from a previous item remains.
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year blank rather than failing, so dialog 2
        // still opens.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is always emptied, and the description always comes from the item, whether or
        // not trackInfo is present.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        // The flag is set before showDialog(2) is called.
        owner.showingTrackInfo = true;
        // The old dialog is discarded only after every field is set, immediately before dialog 2
        // is requested.
        owner.discardTrackInfoDialog();
        owner.showDialog(2);
    }
}
