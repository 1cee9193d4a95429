/*
 * Runnable for one Audio602850 and one AudioItem. It closes dialog 3, resets the track info state
 * and prepares the dialog before writing any field, then populates the views and shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows the track-info dialog with only the item's title and description, all other fields blank.
 */
final class Audio602850_TrackInfoFallbackRunnable implements Runnable {
	final Audio602850 owner;
	final AudioItem item;

	Audio602850_TrackInfoFallbackRunnable(Audio602850 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Fields are assigned first so the views pick up these values.
		this.owner.populateTrackInfoViews();
		// showingTrackInfo is set only after the views are populated and just before
		// showDialog(2).
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
