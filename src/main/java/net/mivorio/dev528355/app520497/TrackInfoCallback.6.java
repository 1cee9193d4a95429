package net.mivorio.dev528355.app520497;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio602958 audio;
	final AudioItem item;

	TrackInfoCallback(final Audio602958 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo sets artist, album and
		// year to empty strings rather than null.
		audio.removeDialog(3);
		Audio602958.clearTrackInfoState(audio);
		audio.infoTitle = item.title;
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		} else {
			audio.infoArtist = audio.infoAlbum = audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		Audio602958.updateTrackInfoView(audio);
		audio.showingTrackInfo = true;
		Audio602958.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}

}
