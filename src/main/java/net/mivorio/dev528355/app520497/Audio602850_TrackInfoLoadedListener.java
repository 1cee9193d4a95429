/*
 * TrackInfoListener that handles a finished lookup for one item of an Audio602850. It resets the
 * track info state, then takes title and description from the item and artist, album and year from
 * the result. It populates the views, then prepares the dialog and shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

/**
 * Fills the track-info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Audio602850_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio602850 owner;
	final AudioItem item;

	Audio602850_TrackInfoLoadedListener(Audio602850 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		this.owner.trackInfoTitle = this.item.title;

		// A null result blanks artist, album and year so values from an earlier item are not
		// shown.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Fields must be assigned before this call, which copies them into the views.
		this.owner.populateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		// Here the dialog is prepared after the views are filled, the reverse of the fallback
		// runnable's order.
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
