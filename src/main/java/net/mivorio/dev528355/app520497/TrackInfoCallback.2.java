package net.mivorio.dev528355.app520497;

/**
 * Fills the track info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final Audio602837 audio;
	final AudioItem item;
	
	TrackInfoCallback(Audio602837 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio602837.access$5000(audio);
		audio.trackInfoTitle = item.title;
		// A null trackInfo still opens dialog 2, with artist, album and year left blank.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio602837.access$4700(audio);
		audio.showingTrackInfo = true;
		Audio602837.access$5200(audio);
		audio.showDialog(2);
	}
}
