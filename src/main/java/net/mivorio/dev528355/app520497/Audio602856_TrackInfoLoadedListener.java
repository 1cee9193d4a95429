/*
 * Receives the outcome of a track lookup for one item and turns it into the activity's track-info
 * fields before opening dialog 2. The item captured at construction supplies title and
 * description, and the lookup supplies artist, album and year. The shoutcast field is always
 * emptied. showingTrackInfo is set and the old dialog 2 discarded just before showDialog(2).
 */
package net.mivorio.dev528355.app520497;

class Audio602856_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio602856 activity;
	final AudioItem item;

	Audio602856_TrackInfoLoadedListener(Audio602856 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoTask();
		this.activity.trackInfoTitle = this.item.title;
		// Fields are blanked when no info came back, so values from a track shown earlier do not
		// carry over.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		// The previous dialog 2 is discarded only after every field has its new value, right
		// before the dialog is shown again.
		this.activity.discardTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
