/*
 * Takes a finished track info lookup for one item and shows it on the activity. It closes the
 * progress dialog, clears earlier values, and fills title and description from the item and
 * artist, album and year from the metadata. It then rebuilds and opens dialog 2.
 */
package net.mivorio.dev528355.app520497;

// Display basic track info to user
final class Audio604225_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio604225 audio;
	final AudioItem item;
	Audio604225_TrackInfoLoadedListener(final Audio604225 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		// Dialog 3 is closed before dialog 2 is shown.
		audio.removeDialog(3);
		// Fields are cleared before being refilled, so none keep values from the previous track.
		Audio604225.clearTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		// Without metadata, artist, album and year are blanked while the item's own title and
		// description are still shown.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Stream details never come from this listener, so the field is always emptied.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio604225.discardTrackInfoDialog(audio);
		// Set before resetTrackInfoState runs.
		audio.showingTrackInfo = true;
		Audio604225.resetTrackInfoState(audio);
		audio.showDialog(2);
	}
}
