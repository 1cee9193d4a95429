/*
 * Fills an Audio604215 screen's track info fields once a lookup finishes, then swaps the progress
 * dialog for the info dialog. The item always supplies the title and description, and the loaded
 * TrackInfo supplies only artist, album and year.
 */
package net.mivorio.dev528355.app520497;

/**
 * Replaces dialog 3 with dialog 2. When info is null, artist, album and year are blank. The title
 * and description always come from the item.
 */
final class Audio604215_TrackInfoLoadedListener implements TrackInfoListener {
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Every field is written after resetTrackInfo, so the reset cannot undo anything set here.
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.discardTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    Audio604215_TrackInfoLoadedListener(Audio604215 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    final Audio604215 owner;
    final AudioItem item;
}
