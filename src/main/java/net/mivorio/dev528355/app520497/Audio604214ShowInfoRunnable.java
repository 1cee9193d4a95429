/*
 * Runnable that swaps the progress dialog for the track-info dialog, filling the activity's fields
 * from the item alone: title and location come from the item, and artist, album, genre and comment
 * are blank. Clearing and dialog reset run before the fields are set.
 */
package net.mivorio.dev528355.app520497;

final class Audio604214ShowInfoRunnable implements Runnable {
	final Audio604214 activity;
	final AudioItem item;

	Audio604214ShowInfoRunnable(final Audio604214 activity, final AudioItem item) {
		this.activity = activity;
        this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio604214.DIALOG_GETTING_TRACK_INFO);
		Audio604214.clearTrackInfoState(activity);
		Audio604214.resetDialogState(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackLocation = item.uri;
		Audio604214.updateTrackDisplay(activity);
		
		activity.showingTrackInfo = true;
		activity.showDialog(Audio604214.DIALOG_TRACK_INFO);
	}
}
