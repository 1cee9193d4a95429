package net.mivorio.dev528355.app520497;

final class Audio602859$17
	implements TrackInfoListener
{

	final AudioItem item;
	final Audio602859 audio;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		Audio602859.access$5000(audio);
		audio.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year empty. The shoutcast field is always
		// cleared.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio602859.access$4700(audio);
		// All fields are filled before showDialog, so the dialog reads the current values.
		audio.showingTrackInfo = true;
		Audio602859.access$5200(audio);
		audio.showDialog(2);
	}

	Audio602859$17(Audio602859 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
}
