package net.mivorio.dev528355.app520497;

final class Audio604188$17 implements TrackInfoListener {
	
	final Audio604188 audio;
	final AudioItem item;
	
	Audio604188$17(Audio604188 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		Audio604188.access$5000(audio);
		audio.trackTitle = item.title;
		// With no track info, artist, album and genre are cleared so values from an earlier track
		// do not show.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackGenre = trackInfo.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackPath = item.path;
		Audio604188.access$4700(audio);
		// Set before dialog 2 is shown.
		audio.trackInfoLoaded = true;
		Audio604188.access$5200(audio);
		audio.showDialog(2);
	}
}
