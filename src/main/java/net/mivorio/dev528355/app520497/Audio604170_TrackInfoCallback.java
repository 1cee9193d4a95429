/*
 * Receives a lookup result for a captured AudioItem and writes it into an Audio604170's track info
 * fields. The lookup task is cleared first. The item supplies the title and description, and the
 * result supplies artist, album and year, which are blanked when it is null. The old dialog is
 * discarded right before dialog 2 is shown.
 */
package net.mivorio.dev528355.app520497;

final class Audio604170_TrackInfoCallback implements TrackInfoListener {
    final Audio604170 owner;
    final AudioItem item;

    Audio604170_TrackInfoCallback(Audio604170 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        // Null info blanks artist, album and genre so values from a previous track are not shown.
        // The comment field is always cleared.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // Discarding after the fields are set is the reverse of Audio604170_ShowTrackInfoRunnable,
        // which discards before it fills them.
        owner.discardTrackInfoDialog();
        owner.showDialog(2);
    }
}
