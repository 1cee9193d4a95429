/*
 * Fallback display for Audio604222 that uses only the AudioItem: after removing dialog 3 it calls
 * cancelSleepTimer and then startSleepTimer. It then fills the track fields and applies them
 * through updateTrackInfo before showing dialog 2.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows dialog 2 with only the item's title and description. Every lookup field is cleared, so
 * nothing from an earlier item remains.
 */
final class Audio604222_TrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Audio604222 activity;

	Audio604222_TrackInfoRunnable(final Audio604222 activity, final AudioItem item) {

		this.activity = activity;
		this.item = item;
	}

	// Runnable overrides

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.cancelSleepTimer();
		activity.startSleepTimer();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// updateTrackInfo is called only once all six fields hold this item's values.
		activity.updateTrackInfo();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
