package net.mivorio.dev528355.app520497;

final class Audio604170_TrackInfoCallback implements TrackInfoListener {
    final Audio604170 owner;
    final AudioItem item;

    Audio604170_TrackInfoCallback(Audio604170 audio604170, AudioItem audioitem) {
        owner = audio604170;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        // Null info blanks artist, album and genre so values from a previous track are not shown.
        // The comment field is always cleared.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.discardTrackInfoDialog();
        owner.showDialog(2);
    }
}
