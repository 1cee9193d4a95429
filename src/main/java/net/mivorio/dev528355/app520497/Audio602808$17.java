package net.mivorio.dev528355.app520497;

final class Audio602808$17 implements TrackInfoListener {
    final Audio602808 audio;
    final AudioItem item;

    Audio602808$17(Audio602808 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio602808.access$5000(this.audio);
        this.audio.infoTitle = this.item.title;
        if (result != null) {
            this.audio.infoArtist = result.artist;
            this.audio.infoAlbum = result.album;
            this.audio.infoYear = result.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        // The comment is always cleared, and the description comes from the item rather than the
        // loaded info.
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio602808.access$4700(this.audio);
        this.audio.trackInfoShown = true;
        Audio602808.access$5200(this.audio);
        this.audio.showDialog(2);
    }
}
