/*
 * Receives the result of a track info lookup for one captured item and shows it on the Audio602958
 * activity. Progress dialog 3 is removed, the info fields are refilled from the item and the
 * result, the view is updated, and track info dialog 2 is shown. Title and description always come
 * from the item; only artist, album and year come from the result.
 */
package net.mivorio.dev528355.app520497;

final class Audio602958_TrackInfoCallback implements TrackInfoListener {

	final Audio602958 audio;
	final AudioItem item;

	Audio602958_TrackInfoCallback(final Audio602958 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo sets artist, album and
		// year to empty strings rather than null.
		audio.removeDialog(3);
		audio.clearTrackInfoState();
		audio.infoTitle = item.title;
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		} else {
			audio.infoArtist = audio.infoAlbum = audio.infoYear = "";
		}
		// The stream section is cleared on this path whatever the result holds.
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.updateTrackInfoView();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}

}
