/*
 * Runnable that opens the Audio602999 info dialog with data from the AudioItem alone when the
 * details can't be read. It ends the pending fetch, discards the old dialog, fills the title and
 * description from the item, blanks the other fields, resets the scroll and shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio602999_TrackInfoFallbackRunnable implements Runnable {
	final Audio602999 activity;
	final AudioItem item;
	
	 Audio602999_TrackInfoFallbackRunnable(final Audio602999 activity, final AudioItem item) {
		 this.activity = activity;
		 this.item = item;
	}
	@Override
	public final void run() {
		// Fallback that fills in only the item's title and path, clearing every other track field
		// before dialog 2 is shown.
		activity.removeDialog(3);
		// The fetch state and the old dialog are dropped before the fields are set, so dialog 2 is
		// built fresh from these values.
		activity.clearTrackInfoTask();
		activity.discardTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
