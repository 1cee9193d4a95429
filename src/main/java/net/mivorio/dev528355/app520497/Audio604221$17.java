package net.mivorio.dev528355.app520497;

final class Audio604221$17 implements TrackInfoListener {
    final Audio604221 audio;
    final AudioItem item;

    Audio604221$17(Audio604221 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio604221.access$5000(this.audio);
        this.audio.infoLocation = this.item.location;
        // A null result clears title, artist and album so values from a previously shown track are
        // not displayed.
        if (trackInfo != null) {
            this.audio.infoTitle = trackInfo.title;
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
        } else {
            this.audio.infoTitle = "";
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
        }
        // The comment is always cleared, because TrackInfo supplies no comment here.
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio604221.access$4700(this.audio);
        // All info fields are set before showDialog(2) so the dialog is built from this track.
        this.audio.trackInfoShown = true;
        Audio604221.access$5200(this.audio);
        this.audio.showDialog(2);
    }
}
