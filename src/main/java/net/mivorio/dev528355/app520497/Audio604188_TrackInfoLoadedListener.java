/*
 * Applies a finished track info fetch for one item to Audio604188: it fills the trackInfo fields,
 * resets the scroll, sets showingTrackInfo and opens dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604188_TrackInfoLoadedListener implements TrackInfoListener {
	
	final Audio604188 audio;
	final AudioItem item;
	
	Audio604188_TrackInfoLoadedListener(Audio604188 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.trackInfoTitle = item.title;
		// With no track info, artist, album and genre are cleared so values from an earlier track
		// do not show.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			// Artist, album and year are copied exactly as trackInfo holds them, so any of them
			// that is null stays null.
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// trackInfoShoutcast is blanked on both branches, because nothing from trackInfo feeds it.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		// Set before dialog 2 is shown.
		audio.showingTrackInfo = true;
		// The old dialog is discarded only after the fields are set, so dialog 2 opens with the
		// new values.
		audio.discardTrackInfoDialog();
		audio.showDialog(2);
	}
}
