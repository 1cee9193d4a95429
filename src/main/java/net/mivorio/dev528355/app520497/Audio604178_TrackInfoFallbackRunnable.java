/*
 * Opens dialog 2 of an Audio604178 activity without a lookup result, after removing dialog 3 and
 * clearing the trackInfo fields; the item alone supplies what is shown.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows the track dialog with only the item's title and description; other fields are empty.
 */
final class Audio604178_TrackInfoFallbackRunnable implements Runnable {
 final Audio604178 audio;
 final AudioItem item;

	Audio604178_TrackInfoFallbackRunnable(Audio604178 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Runs before the fields are set, unlike the listener version; the text is still refreshed
		// before showDialog.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.refreshTrackInfoText();
		// showingTrackInfo is set after the text refresh and before showDialog(2), the same order
		// the loaded listener uses.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
