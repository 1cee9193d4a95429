/*
 * Ends a track info request on Audio604158 using only the item's own data. It removes dialog 3,
 * clears the pending request and prepares the dialog. It then fills the title and description from
 * the item, blanks artist, album, year and stream text, and shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604158_TrackInfoFallbackRunnable implements Runnable {

	Audio604158 audio;

	AudioItem item;

	/**
	 * Both references are only stored, so the item's title and description are read when run()
	 * executes and any change made to the item before then appears in the dialog.
	 */
	Audio604158_TrackInfoFallbackRunnable(Audio604158 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback with only the title and description. Unlike onTrackInfo, prepareTrackDialog
		// runs here before the fields are filled.
		audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackDialog();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
        audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
