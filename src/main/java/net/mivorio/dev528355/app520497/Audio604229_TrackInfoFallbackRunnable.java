/*
 * Runnable that opens info dialog 2 for an item with no loaded track info. It first closes dialog
 * 3, cancels the pending track info task and discards the old info dialog.
 */
package net.mivorio.dev528355.app520497;

final class Audio604229_TrackInfoFallbackRunnable implements Runnable {
	final Audio604229 audio;
	final AudioItem item;

	Audio604229_TrackInfoFallbackRunnable(Audio604229 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Used when no track info is available: only title and description come from the item, and
		// the other fields are cleared before dialog 2 is shown.
		audio.removeDialog(3);
		audio.cancelTrackInfoTask();
		audio.discardTrackInfoDialog();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.resetTrackInfoScroll();
		// The flag is set before showDialog(2), so it is already true when the dialog is shown.
		audio.refreshInfoDialog = true;
		audio.showDialog(2);
	}

}
