/*
 * Item-only path to dialog 2 on Audio602866. It is built with the activity and one item; when run
 * it removes dialog 3, clears the loading state and prepares dialog 2 before filling the fields
 * and showing it.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows the track-info dialog with only title and description. The other fields are cleared so a
 * previous track's values never appear.
 */
final class Audio602866_ShowTrackInfoTask implements Runnable {

	private final Audio602866 audio;

	private final AudioItem item;

    Audio602866_ShowTrackInfoTask(Audio602866 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
        audio.removeDialog(3);
        audio.clearLoadingState();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
