/*
 * Shows Audio604224's track-details dialog from an AudioItem alone. It uses Audio604224's static
 * helpers to clear the track-info task, discard the old dialog and reset scrolling around the
 * field assignments.
 */
package net.mivorio.dev528355.app520497;

final class Audio604224_TrackInfoFallbackRunnable implements Runnable {
	final Audio604224 owner;
	final AudioItem item;

	Audio604224_TrackInfoFallbackRunnable(Audio604224 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Used when no track info is available: only the title and description come from the item, and
	 * the other fields are blank.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);//automatically closes the dialog
		Audio604224.clearTrackInfoTask(owner);
		Audio604224.discardTrackInfoDialog(owner);//Force "re-creation" of track info dialog
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scrolling is reset only after all six fields hold this item's values, just before
        // showDialog(2).
        Audio604224.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
