package net.mivorio.dev528355.app520497;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio602950 owner;
    final AudioItem item;

    TrackInfoReadyListener(Audio602950 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio602950.access$5000(this.owner);
        this.owner.trackInfoTitle = item.title;
        // A null trackInfo yields empty strings, so these fields are never null from this path.
        if(trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // Always cleared, whether or not trackInfo is present.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        Audio602950.access$4700(this.owner);
        this.owner.showingTrackInfo = true;
        // Called after the fields are filled here, whereas TrackInfoFallback calls it before
        // filling them.
        Audio602950.access$5200(this.owner);
        this.owner.showDialog(2);
    }
}
