/*
 * Callback that copies track details for one AudioItem into an Audio602999 once they arrive and
 * replaces the progress dialog 3 with the info dialog 2. onTrackInfo() clears the fetch, takes the
 * title and description from the item and artist, album and year from the result, resets the
 * scroll position, marks the info as shown, discards the old dialog and then opens it again.
 */
package net.mivorio.dev528355.app520497;

final class Audio602999_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio602999 activity;
	final AudioItem item;
	
	 Audio602999_TrackInfoLoadedListener(final Audio602999 activity, final AudioItem item) {
		 this.activity = activity;
		 this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		// Without track info, artist, album and year are set to empty strings, so details of a
		// previously shown track are not carried over.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		// The old info dialog is discarded only after all fields are set, so showDialog(2) builds
		// it with the new values.
		activity.discardTrackInfoDialog();
		activity.showDialog(2);
	}
}
