/*
 * Completes a track info request for an Audio602974 activity. The callback is built with the item
 * being looked up and receives the lookup outcome in onTrackInfo(), which swaps dialog 3 for
 * dialog 2. The item provides the title and description, the lookup provides artist, album and
 * year, and the shoutcast text is always emptied.
 */
package net.mivorio.dev528355.app520497;

/**
 * Fills the track info fields for item from the lookup result and shows dialog 2.
 */
final class Audio602974_TrackInfoCallback implements TrackInfoListener {
	/**
	 * Both values are fixed at construction, so one callback serves exactly one request.
	 */
	final Audio602974 audio; final AudioItem item;

	Audio602974_TrackInfoCallback(final Audio602974 audio, final AudioItem item) {
		this.audio = audio; this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is shown while the track info is requested, dialog 2 displays it
		audio.removeDialog(3);
		// Clears the pending request so a later result cannot show the dialog again.
		audio.cancelTrackInfoRequest();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			// Without track info the fields are cleared, so values from an earlier track are not
			// shown.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDescription();
		audio.showingTrackInfo = true;
		audio.resetTrackInfoDisplay();
		// All fields are set first so the dialog shows this item's values.
		audio.showDialog(2);
	}
	
}
