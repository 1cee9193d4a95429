package net.mivorio.dev528355.app520497;

// Shows the track info dialog once the track info has been fetched.
final class Audio604202_TrackInfoLoadedListener
	implements TrackInfoListener {

	final Audio604202 this$0;

	final AudioItem val$item;

	Audio604202_TrackInfoLoadedListener(Audio604202 audio604202, AudioItem item) {
		this$0 = audio604202;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		this$0.getShoutcastInfo();
		this$0.trackInfoTitle = val$item.title;
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.setManualTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackDialog();
		this$0.showDialog(2);
    }

}
