package net.mivorio.dev528355.app520497;

final class Audio604163$18
	implements Runnable
{
	final Audio604163 audio;
	final AudioItem item;

	Audio604163$18(Audio604163 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// This is the path with no track details. Artist, album, year and shoutcast are cleared so
		// earlier values never remain.
		audio.removeDialog(3);
		Audio604163.access$5000(audio);
		Audio604163.access$5200(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio604163.access$4700(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
