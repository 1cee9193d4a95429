/*
 * Runnable for an Audio602881 that closes dialog 3, calls resetTrackInfo() and prepareTrackInfo(),
 * fills the owner's trackInfo fields from the item, updates the views, then sets showingTrackInfo
 * and shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows dialog 2 with only the item's title and description, and blanks the other fields.
 */
final class Audio602881_TrackInfoFallbackRunnable implements Runnable { 
	Audio602881_TrackInfoFallbackRunnable(final Audio602881 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	final Audio602881 owner;
	final AudioItem item;
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
	    // Runs before the fields are set here, whereas the TrackInfoListener version runs it
	    // after.
	    owner.prepareTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		// showingTrackInfo is set only after updateTrackInfoViews(), so the flag never marks views
		// that still hold old values.
		owner.showingTrackInfo= true;
		owner.showDialog(2);
	}
}
