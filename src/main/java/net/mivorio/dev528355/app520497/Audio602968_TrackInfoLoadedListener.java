package net.mivorio.dev528355.app520497;

final class Audio602968_TrackInfoLoadedListener implements TrackInfoListener {

    final Audio602968 val$this;
    final AudioItem val$item;

    Audio602968_TrackInfoLoadedListener(final Audio602968 audio602968, final AudioItem item) {
        val$this = audio602968;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo track) {
        // Dialog 3 is removed before dialog 2 is shown. Old fields are cleared first, so nothing
        // from the previous track remains.
        val$this.removeDialog(3);
        val$this.clearTrackInfo();
        val$this.trackInfoTitle = val$item.title;
        final TrackInfo currentTrackInfo = track;
        if(currentTrackInfo != null) {
            val$this.trackInfoArtist = currentTrackInfo.artist;
            val$this.trackInfoAlbum = currentTrackInfo.album;
            val$this.trackInfoYear = currentTrackInfo.year;
        } else {
            val$this.trackInfoArtist = "";
            val$this.trackInfoAlbum = "";
            val$this.trackInfoYear = "";
        }
        val$this.trackInfoShoutcast = "";
        val$this.trackInfoDescription = val$item.description;
        val$this.updateTrackInfoFields();
        val$this.showingTrackInfo = true;
        val$this.resetTrackInfoState();
        val$this.showDialog(2);
    }
}
