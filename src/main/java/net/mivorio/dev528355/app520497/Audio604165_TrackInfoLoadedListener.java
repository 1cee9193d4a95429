/*
 * Listener that, when TrackInfo arrives for its item, fills the owner's track info fields and
 * shows dialog 2; title and description come from the item, artist, album and year from trackInfo.
 */
package net.mivorio.dev528355.app520497;

final class Audio604165_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio604165 owner;
	final AudioItem item;
	
	Audio604165_TrackInfoLoadedListener(Audio604165 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the owner's track info fields are filled and dialog 2 is
		// shown.
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// A null trackInfo gives empty strings, so no earlier track's values remain.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is always emptied here.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		// Set before showDialog(2), so the flag is already true when the dialog is created.
		owner.showingTrackInfo = true;
		owner.discardTrackInfoDialog();
		owner.showDialog(2);
	}
}
