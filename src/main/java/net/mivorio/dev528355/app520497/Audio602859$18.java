package net.mivorio.dev528355.app520497;

final class Audio602859$18
	implements Runnable
{

	final AudioItem item;
	final Audio602859 audio;

	@Override
	public final void run()
	{
		// Shows only the item's title and description, with every other track info field cleared
		// before the dialog opens.
		audio.removeDialog(3);
		Audio602859.access$5000(audio);
		Audio602859.access$5200(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio602859.access$4700(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio602859$18(Audio602859 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
}
