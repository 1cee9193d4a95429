package net.mivorio.dev528355.app520497;

class Audio602856_TrackInfoFallbackRunnable implements Runnable {
	final Audio602856 this$0;
	final AudioItem val$item;

	Audio602856_TrackInfoFallbackRunnable(Audio602856 param, AudioItem item) {
		this.this$0 = param;
		this.val$item = item;
	}

	@Override
	public void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoTask();
		this.this$0.discardTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.resetTrackInfoScroll();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
