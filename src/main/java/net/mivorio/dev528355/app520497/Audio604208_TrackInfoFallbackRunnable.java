package net.mivorio.dev528355.app520497;

final class Audio604208_TrackInfoFallbackRunnable
	implements Runnable {
		
	final Audio604208 this$0;
	final AudioItem val$item;
	
	Audio604208_TrackInfoFallbackRunnable(Audio604208 audio, AudioItem audioitem) {
		this$0 = audio;
		val$item = audioitem;
	}
	
	@Override
	public final void run() {
		// Same display as the track info listener, but with no track info at all.
		this$0.removeDialog(3);
		// Prepare track info for display
		this$0.clearTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.m_trackInfoTitle = val$item.title;
		// Only the item's title and description are filled; the other fields stay empty.
		this$0.m_trackInfoArtist = "";
		this$0.m_trackInfoAlbum = "";
		this$0.m_trackInfoYear = "";
		this$0.m_trackInfoShoutcast = "";
		this$0.m_trackInfoDescription = val$item.description;
		this$0.updateTrackInfoFields();
		// Display track info
		this$0.m_showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
