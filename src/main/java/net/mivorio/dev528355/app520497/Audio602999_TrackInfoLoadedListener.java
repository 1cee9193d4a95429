package net.mivorio.dev528355.app520497;

final class Audio602999_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio602999 this$0;
	final AudioItem val$item;
	
	 Audio602999_TrackInfoLoadedListener(final Audio602999 activity, final AudioItem item) {
		 this$0 = activity;
		 val$item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.clearTrackInfoTask();
		this$0.trackInfoTitle = val$item.title;
		// Without track info, artist, album and year are set to empty strings, so details of a
		// previously shown track are not carried over.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.discardTrackInfoDialog();
		this$0.showDialog(2);
	}
}
