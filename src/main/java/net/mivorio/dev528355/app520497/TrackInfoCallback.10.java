package net.mivorio.dev528355.app520497;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio604170 owner;
    final AudioItem item;

    TrackInfoCallback(Audio604170 audio604170, AudioItem audioitem) {
        owner = audio604170;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        Audio604170.access$5000(owner);
        owner.trackName = item.name;
        // Null info blanks artist, album and genre so values from a previous track are not shown.
        // The comment field is always cleared.
        if (trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackGenre = trackinfo.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackUrl = item.url;
        Audio604170.access$4700(owner);
        owner.showingInfo = true;
        Audio604170.access$5200(owner);
        owner.showDialog(2);
    }
}
