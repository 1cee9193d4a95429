/*
 * Track-info listener that removes the progress dialog, fills the activity's fields from the item
 * and the received TrackInfo, refreshes the display and opens the track-info dialog. Unlike the
 * show-info runnable, resetDialogState runs after the fields are set, just before showDialog.
 */
package net.mivorio.dev528355.app520497;

final class Audio604214TrackInfoHandler implements TrackInfoListener {
	final Audio604214 activity;
	final AudioItem item;

	Audio604214TrackInfoHandler(final Audio604214 activity, final AudioItem item) {
		this.activity = activity;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(Audio604214.DIALOG_GETTING_TRACK_INFO);
		Audio604214.clearTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		
		// A null TrackInfo gives empty strings for artist, album and genre, the same values the
		// show-info runnable uses.
		if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
		}
		else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackGenre = "";
		}
		activity.trackComment = "";
		activity.trackLocation = item.uri;
		Audio604214.updateTrackDisplay(activity);

		activity.showingTrackInfo = true;
		Audio604214.resetDialogState(activity);
		activity.showDialog(Audio604214.DIALOG_TRACK_INFO);
	}
}
