/*
 * Fills the Audio602866 screen's track-info fields when a track lookup finishes, then shows a
 * dialog. The item supplies the title and description. Artist, album and year come from the
 * result, or are empty when it is null. All fields are set before the views are refreshed and the
 * dialog is prepared.
 */
package net.mivorio.dev528355.app520497;

final class TrackInfoShowListener implements TrackInfoListener {

	private final Audio602866 audio;

	private final AudioItem item;

    TrackInfoShowListener(Audio602866 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearLoadingState();
        audio.trackInfoTitle = this.item.title;

		if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
		} else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
		}
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
	}
}
