/*
 * Opens dialog 2 for an item that has no lookup data. The pending task is cleared and the previous
 * dialog discarded before the fields are set, and showingTrackInfo becomes true just before
 * showDialog(2), so the dialog reads the new values.
 */
package net.mivorio.dev528355.app520497;

final class Audio602859_TrackInfoFallbackRunnable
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
		audio.clearTrackInfoTask();
		audio.discardTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio602859_TrackInfoFallbackRunnable(Audio602859 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
}
