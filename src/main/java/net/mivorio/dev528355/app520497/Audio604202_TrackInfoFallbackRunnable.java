package net.mivorio.dev528355.app520497;

final class Audio604202_TrackInfoFallbackRunnable
	implements Runnable {

	final Audio604202 this$0;
	final AudioItem val$item;

	Audio604202_TrackInfoFallbackRunnable(Audio604202 audio604202, AudioItem item) {
		this$0 = audio604202;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.getShoutcastInfo();
		this$0.prepareTrackDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.setManualTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
