/*
 * Resets the track info screen to show only the item's title and description, then reopens the
 * display dialog.
 */
package net.mivorio.dev528355.app520497;

final class ClearTrackInfoRunnable implements Runnable {
	final Audio602974 audio; final AudioItem item;

	ClearTrackInfoRunnable(final Audio602974 audio, final AudioItem item) {
		this.audio = audio; this.item = item;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is shown while the track info is requested, dialog 2 displays it
		audio.removeDialog(3);
		audio.cancelTrackInfoRequest();
		audio.resetTrackInfoDisplay();
		// Only title and description come from the item; the other fields are cleared before
		// updateTrackInfoDescription and the dialog read them.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDescription();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
