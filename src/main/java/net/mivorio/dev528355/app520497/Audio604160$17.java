package net.mivorio.dev528355.app520497;

final class Audio604160$17 implements TrackInfoListener {
    final Audio604160 audio;
    final AudioItem item;

    Audio604160$17(final Audio604160 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
        audio.removeDialog(3);
	    Audio604160.access$5000(audio);
        audio.infoTitle = item.title;
        // Without track info, artist, album and genre are blanked so values from an earlier track
        // do not carry over. Title and location always come from the item.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
	        audio.infoGenre = trackInfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
	        audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoLocation = item.location;
        Audio604160.access$4700(audio);
        // The flag is set before showDialog(2) so it is already true when the dialog is built.
        audio.trackInfoShown = true;
	    Audio604160.access$5200(audio);
        audio.showDialog(2);
    }
}
