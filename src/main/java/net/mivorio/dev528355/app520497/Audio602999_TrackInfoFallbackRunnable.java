package net.mivorio.dev528355.app520497;

final class Audio602999_TrackInfoFallbackRunnable implements Runnable {
	final Audio602999 this$0;
	final AudioItem val$item;
	
	 Audio602999_TrackInfoFallbackRunnable(final Audio602999 activity, final AudioItem item) {
		 this$0 = activity;
		 val$item = item;
	}
	@Override
	public final void run() {
		// Fallback that fills in only the item's title and path, clearing every other track field
		// before dialog 2 is shown.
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
