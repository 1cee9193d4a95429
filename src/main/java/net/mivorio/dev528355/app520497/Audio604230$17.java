package net.mivorio.dev528355.app520497;

final class Audio604230$17
implements TrackInfoListener
{
	final Audio604230 owner;
	final AudioItem playItem;

	Audio604230$17(Audio604230 this$0, AudioItem paramAudioItem)
	{
		owner = this$0;
		playItem = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
		// year so they never keep a previous track's values. Title and description always come
		// from playItem.
		owner.removeDialog(3);
		Audio604230.access$5000(owner);
		owner.trackInfoTitle = playItem.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = playItem.description;
		Audio604230.access$4700(owner);
		owner.showingTrackInfo = true;
		Audio604230.access$5200(owner);
		owner.showDialog(2);
	}
}
