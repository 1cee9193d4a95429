package net.mivorio.dev528355.app520497;

final class Audio602999$17 implements TrackInfoListener {
	final Audio602999 this$0;
	final AudioItem val$item;
	
	 Audio602999$17(final Audio602999 activity, final AudioItem item) {
		 this$0 = activity;
		 val$item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audio602999.access$5000(this$0);
		this$0.trackTitle = val$item.title;
		// Without track info, artist, album and genre are set to empty strings, so details of a
		// previously shown track are not carried over.
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackGenre = trackInfo.genre;
		}
		else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackPath = val$item.path;
		Audio602999.access$4700(this$0);
		this$0.trackInfoLoaded = true;
		Audio602999.access$5200(this$0);
		this$0.showDialog(2);
	}
}
