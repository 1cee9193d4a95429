package net.mivorio.dev528355.app520497;

/**
 * Shows the track-info dialog with only title and description. The other fields are cleared so a
 * previous track's values never appear.
 */
final class ShowTrackInfoTask implements Runnable {

	private final Audio602866 audio;

	private final AudioItem item;

    ShowTrackInfoTask(Audio602866 audio2, AudioItem item2) {
		this.audio = audio2;
		this.item = item2;
	}

	@Override
	public final void run() {
        audio.removeDialog(3);
        Audio602866.clearLoadingState(audio);
        Audio602866.prepareTrackInfoDialog(audio);
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio602866.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
