package net.mivorio.dev528355.app520497;

/**
 * Shows the same dialog as TrackInfoCallback using only the item's title and description, with the
 * other fields blank.
 */
final class TrackInfoFallback implements Runnable {
	final Audio602837 audio;
	final AudioItem item;
	
	TrackInfoFallback(Audio602837 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio602837.access$5000(audio);
		Audio602837.access$5200(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio602837.access$4700(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
