package net.mivorio.dev528355.app520497;

final class Audio604214TrackInfoHandler implements TrackInfoListener {
	final Audio604214 activity;
	final AudioItem item;

	Audio604214TrackInfoHandler(final Audio604214 activity, final AudioItem item) {
		this.activity = activity;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo still shows the dialog,
		// with artist, album and genre blank.
		activity.removeDialog(3);
		Audio604214.clearTrackInfoState(activity);
		activity.trackTitle = item.title;
		
		if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
		}
		else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
		}
		activity.trackComment = "";
		activity.trackLocation = item.location;
		Audio604214.updateTrackDisplay(activity);

		activity.showTrackInfo = true;
		Audio604214.resetDialogState(activity);
		activity.showDialog(2);
	}
}
