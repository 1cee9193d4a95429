/*
 * Fallback path of the track info lookup on Audio602989. It resets the owner's details state and
 * opens dialog 2 using only what the item carries.
 */
package net.mivorio.dev528355.app520497;

/**
 * Opens the details for the item with only title and url set. Artist, album, year and comment are
 * left blank.
 */
final class Audio602989_TrackInfoFallbackRunnable implements Runnable {

	final AudioItem item;

	Audio602989_TrackInfoFallbackRunnable(final Audio602989 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@SuppressWarnings("deprecation")
    @Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Here the dialog is prepared before the fields are filled, while the loaded listener
		// prepares it after setting them.
		audio.prepareTrackInfoDialog();
		audio.detailsTitle = item.title;
		audio.detailsArtist = "";
		audio.detailsAlbum = "";
		audio.detailsYear = "";
		audio.detailsComment = "";
		// The url always comes from the item's uri, never from a lookup result.
		audio.detailsUrl = item.uri;
		audio.refreshTrackInfoText();
		// The loaded flag is raised after the text refresh and just before dialog 2 is requested.
		audio.detailsLoaded = true;
		audio.showDialog(2);
	}

	final Audio602989 audio;
}
