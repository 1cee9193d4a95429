package net.mivorio.dev528355.app520497;

final class Audio602822_TrackInfoFallbackRunnable implements Runnable {
	final AudioItem val$item;
	final Audio602822 this$0;

	Audio602822_TrackInfoFallbackRunnable(Audio602822 activity, AudioItem audioitem) {
		this$0 = activity;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
                this$0.clearTrackInfoTask();
		this$0.discardTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
