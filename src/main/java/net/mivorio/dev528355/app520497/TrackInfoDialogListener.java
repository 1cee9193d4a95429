/*
 * Fills the track-info fields of an Audio604222 activity from an AudioItem and the TrackInfo it
 * receives, then refreshes the activity and shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class TrackInfoDialogListener implements TrackInfoListener {

	final AudioItem item;
	final Audio604222 activity;

	TrackInfoDialogListener(final Audio604222 activity, final AudioItem item) {

		this.activity = activity;
		this.item = item;
	}

	// TrackInfoListener overrides

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		activity.cancelSleepTimer();

		activity.trackInfoTitle = item.title;

		// A null TrackInfo blanks artist, album and year rather than leaving values from an
		// earlier track.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.updateTrackInfo();

		activity.showingTrackInfo = true;
		activity.startSleepTimer();
		activity.showDialog(2);
	}

}
