/*
 * Opens Audio604184's track info dialog 2 for an item that has no fetched metadata. It removes
 * dialog 3 and clears the pending lookup and the old dialog 2. It takes the title and description
 * from the item and blanks the other fields. It resets the scroll before showing the dialog.
 */
package net.mivorio.dev528355.app520497;

final class Audio604184_TrackInfoFallbackRunnable implements Runnable {
	final Audio604184 owner;
	final AudioItem item;

	Audio604184_TrackInfoFallbackRunnable(Audio604184 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.discardTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
