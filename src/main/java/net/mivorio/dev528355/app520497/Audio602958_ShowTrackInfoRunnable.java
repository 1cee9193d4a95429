/*
 * Replaces progress dialog 3 with track info dialog 2 on the Audio602958 activity, showing only
 * the item's title and description and leaving every other metadata field empty.
 */
package net.mivorio.dev528355.app520497;

final class Audio602958_ShowTrackInfoRunnable implements Runnable {

	final Audio602958 audio;
	final AudioItem item;

	Audio602958_ShowTrackInfoRunnable(final Audio602958 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Unlike TrackInfoCallback, this prepares the dialog before filling the fields and shows
		// only the item's title and description.
		audio.removeDialog(3);
		audio.clearTrackInfoState();
		audio.prepareTrackInfoDialog();
		audio.infoTitle = item.title;
		// The chained assignment gives all four fields the same empty string, so none of them is
		// left null.
		audio.infoArtist = audio.infoAlbum = audio.infoYear = audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.updateTrackInfoView();
		// Raised before showDialog(2), so the flag is already on when the dialog opens.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
