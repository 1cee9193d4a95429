/*
 * Opens dialog 2 on Audio604188 from the item's title and description alone, with the other track
 * info fields, trackInfoShoutcast included, set to "".
 */
package net.mivorio.dev528355.app520497;

final class Audio604188_TrackInfoFallbackRunnable implements Runnable {
	
	final Audio604188 audio;
	final AudioItem item;
	
	Audio604188_TrackInfoFallbackRunnable(Audio604188 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same steps as the listener, but with no track info, so every field except title and path
		// is blank.
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		// The task and the old dialog are dropped before any field is set, while the loaded
		// listener discards the dialog only after filling the fields.
		audio.discardTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		// Set before showDialog(2), as in the loaded listener.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
