/*
 * Runnable that swaps progress dialog 3 for info dialog 2 when no metadata is available, calling
 * clearTrackInfo and resetTrackInfoState on the activity before the fields are filled.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows the item's own title and description with blank metadata fields.
 */
final class Audio604225_TrackInfoFallbackRunnable implements Runnable {
	final Audio604225 audio;
	final AudioItem item;
	Audio604225_TrackInfoFallbackRunnable(final Audio604225 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio604225.clearTrackInfo(audio);
		// Here the state is reset before the fields are filled, unlike the metadata listener.
		Audio604225.resetTrackInfoState(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Dropped after the fields are set, so that showDialog builds dialog 2 anew and it reads
		// the new values.
		Audio604225.discardTrackInfoDialog(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
