/*
 * Receives a lookup result for a captured AudioItem and writes it into an Audio604168's track info
 * fields before showing dialog 2. The item always supplies the title and description. A non-null
 * result supplies artist, album and year, and a null one blanks them, while the Shoutcast field is
 * always emptied.
 */
package net.mivorio.dev528355.app520497;

final class Audio604168_TrackInfoCallback implements TrackInfoListener {
    final Audio604168 owner;
    final AudioItem item;


    Audio604168_TrackInfoCallback(Audio604168 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfoResult) {
        owner.removeDialog(3);

        TrackInfo trackInfo = trackInfoResult;
        // The fields are assigned after resetTrackInfo() and before resetTrackInfoScroll().
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            // The result's fields are copied as they are, so a non-null result whose artist, album
            // or year is null passes that null on.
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
        // Here clearTrackInfoState() runs after the fields are filled.
        // Audio604168_ShowTrackRunnable calls it directly after resetTrackInfo().
        owner.clearTrackInfoState();
        owner.showDialog(2);
    }
}
