/*
 * Success path of the track info lookup on Audio602989. The listener is called back with a
 * TrackInfo, which may be null. It copies that TrackInfo into the owner's details fields together
 * with the item's title and uri, then prepares and shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

/**
 * Fills the details fields for the item from the returned track info, then shows dialog 2. A
 * missing result still opens the details.
 */
final class Audio602989_TrackInfoLoadedListener implements TrackInfoListener {

	final AudioItem item;

	Audio602989_TrackInfoLoadedListener(final Audio602989 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@SuppressWarnings("deprecation")
    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.detailsTitle = item.title;
		// Only artist, album and year are taken from trackInfo. The title and url always come from
		// the item.
		if (trackInfo != null) {
			audio.detailsArtist = trackInfo.artist;
			audio.detailsAlbum = trackInfo.album;
			audio.detailsYear = trackInfo.year;
		}
		else {
			// Null track info gives blank artist, album and year instead of failing.
			audio.detailsArtist = "";
			audio.detailsAlbum = "";
			audio.detailsYear = "";
		}
		// The comment is blank on this path whether or not trackInfo is present.
		audio.detailsComment = "";
		audio.detailsUrl = item.uri;
		audio.refreshTrackInfoText();
		audio.detailsLoaded = true;
		// Preparation runs only after all fields and the loaded flag are set, right before dialog
		// 2 is shown.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}

	final Audio602989 audio;
}
