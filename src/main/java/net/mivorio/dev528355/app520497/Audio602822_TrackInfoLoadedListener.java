/*
 * Copies a fetched TrackInfo for one item into Audio602822's track-info fields and shows dialog 2.
 * It first removes dialog 3 and clears the running task. It then fills the fields, resets the
 * scroll position and sets showingTrackInfo. The old info dialog is discarded just before
 * showDialog(2), so the new values are shown rather than those of the earlier dialog.
 */
package net.mivorio.dev528355.app520497;

final class Audio602822_TrackInfoLoadedListener implements TrackInfoListener {
	final AudioItem item;
	final Audio602822 activity;

	Audio602822_TrackInfoLoadedListener(Audio602822 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		// Null track info blanks artist, album and year instead of leaving values from an earlier
		// track.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast field is cleared on every call. The description always comes from the
		// item.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
                activity.discardTrackInfoDialog();
		activity.showDialog(2);
	}
}
