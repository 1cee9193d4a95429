/*
 * Receives the TrackInfo loaded for one item and moves it onto Audio604158. Dialog 3 is removed
 * and the pending request cleared. The title and description come from the item, and artist, album
 * and year come from the TrackInfo when there is one. Dialog 2 is then shown.
 */
package net.mivorio.dev528355.app520497;

final class Audio604158_TrackInfoLoadedListener implements TrackInfoListener {

	Audio604158 audio;

	AudioItem item;

	Audio604158_TrackInfoLoadedListener(Audio604158 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
        audio.clearTrackInfo();
		audio.trackTitle = item.title;
		// A null trackInfo clears artist, album and year, so values from the previous track never
		// show.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		// The stream text is always blank on this path, whatever trackInfo holds.
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
        audio.resetTrackInfoScroll();
		// Fields are filled and the scroll position reset before dialog 2 is shown.
		audio.showingTrackInfo = true;
        audio.prepareTrackDialog();
		audio.showDialog(2);
	}
}
