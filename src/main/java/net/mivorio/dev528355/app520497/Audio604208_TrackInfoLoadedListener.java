package net.mivorio.dev528355.app520497;

final class Audio604208_TrackInfoLoadedListener
	implements TrackInfoListener {
	
	final Audio604208 this$0;
	final AudioItem val$item;

	Audio604208_TrackInfoLoadedListener(Audio604208 audio, AudioItem audioitem) {
		this$0 = audio;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		// Prepare track info for display
		this$0.clearTrackInfo();
		this$0.m_trackInfoTitle = val$item.title;
		// A null trackinfo leaves artist, album and year as empty strings rather than null.
		if (trackinfo != null) {
			this$0.m_trackInfoArtist = trackinfo.artist;
			this$0.m_trackInfoAlbum = trackinfo.album;
			this$0.m_trackInfoYear = trackinfo.year;
		} else {
			this$0.m_trackInfoArtist = "";
			this$0.m_trackInfoAlbum = "";
			this$0.m_trackInfoYear = "";
		}
		// Always cleared on this path.
		this$0.m_trackInfoShoutcast = "";
		this$0.m_trackInfoDescription = val$item.description;
		this$0.updateTrackInfoFields();
		// Display track info
		this$0.m_showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		// showingTrackInfo is set and the dialog prepared before it is shown.
		this$0.showDialog(2);
	}
}
