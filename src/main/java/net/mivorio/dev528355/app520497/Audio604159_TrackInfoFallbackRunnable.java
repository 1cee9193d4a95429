/*
 * Ends a failed track info request on Audio604159. It removes dialog 3, clears the task and
 * discards the old info dialog. It then fills every field from the item alone, with artist, album,
 * year and stream text blank, resets the scroll and shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

/**
 * Used when no track info is available: it shows dialog 2 with only the item's title and
 * description.
 */
final class Audio604159_TrackInfoFallbackRunnable implements Runnable {
	final Audio604159 audio;
	final AudioItem item;

	Audio604159_TrackInfoFallbackRunnable(Audio604159 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoTask();
		this.audio.discardTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// All six fields are set before showDialog(2), so nothing from an earlier track remains
		// visible.
		this.audio.resetTrackInfoScroll();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
