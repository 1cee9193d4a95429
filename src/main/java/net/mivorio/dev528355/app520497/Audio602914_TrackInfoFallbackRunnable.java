/*
 * Opens dialog 2 with only the item's title and URI, after closing dialog 3, and blanks every
 * other track field on Audio602914.
 */
package net.mivorio.dev528355.app520497;

final class Audio602914_TrackInfoFallbackRunnable implements Runnable {
	Audio602914_TrackInfoFallbackRunnable(Audio602914 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Called before the fields are filled here, whereas the loaded listener calls it only
		// after filling them.
		audio.prepareTrackInfoDialog();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackLocation = item.uri;
		audio.refreshTrackInfoText();
		audio.trackInfoPending = true;
		audio.showDialog(2);
	}

	final Audio602914 audio;
	final AudioItem item;
}
