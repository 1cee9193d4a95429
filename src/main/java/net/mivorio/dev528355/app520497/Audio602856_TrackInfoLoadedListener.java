package net.mivorio.dev528355.app520497;

class Audio602856_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio602856 this$0;
	final AudioItem val$item;

	Audio602856_TrackInfoLoadedListener(Audio602856 param, AudioItem item) {
		this.this$0 = param;
		this.val$item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoTask();
		this.this$0.trackInfoTitle = this.val$item.title;
		// Fields are blanked when no info came back, so values from a track shown earlier do not
		// carry over.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.resetTrackInfoScroll();
		this.this$0.showingTrackInfo = true;
		this.this$0.discardTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
