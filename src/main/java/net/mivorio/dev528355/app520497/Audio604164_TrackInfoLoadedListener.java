/*
 * Listener for one Audio604164 and item that, on receiving TrackInfo, removes dialog 3, clears the
 * lookup task, writes title and description from the item and the rest from trackInfo, then opens
 * dialog 2.
 */
package net.mivorio.dev528355.app520497;

/**
 * Fills the track-info fields before showing dialog 2. Artist, album and year become empty when no
 * TrackInfo arrives, and Shoutcast is always empty.
 */
final class Audio604164_TrackInfoLoadedListener implements TrackInfoListener {

	final AudioItem item;
    final Audio604164 audio;
	
	Audio604164_TrackInfoLoadedListener(Audio604164 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo){
		
		audio.removeDialog(3);
		
		audio.clearTrackInfoTask();

		audio.trackInfoTitle = item.title;
		if (trackInfo != null){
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

		audio.resetTrackInfoScroll();

		// showingTrackInfo is true and all fields are written before discardTrackInfoDialog and
		// showDialog(2) run.
		audio.showingTrackInfo = true;
        audio.discardTrackInfoDialog();
		audio.showDialog(2);
	}				
}
