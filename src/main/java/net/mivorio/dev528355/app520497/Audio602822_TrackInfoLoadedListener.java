package net.mivorio.dev528355.app520497;

final class Audio602822_TrackInfoLoadedListener implements TrackInfoListener {
	final AudioItem val$item;
	final Audio602822 this$0;

	Audio602822_TrackInfoLoadedListener(Audio602822 activity, AudioItem audioItem) {
		this$0 = activity;
		val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.clearTrackInfoTask();
		this$0.trackInfoTitle = val$item.title;
		// Null track info blanks artist, album and year instead of leaving values from an earlier
		// track.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The Shoutcast field is cleared on every call. The description always comes from the
		// item.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
                this$0.discardTrackInfoDialog();
		this$0.showDialog(2);
	}
}
