/*
 * Runnable for the case with no track details: after removing dialog 3 it calls clearTrackInfoTask
 * and discardTrackInfoDialog, fills the track info fields from the item and opens dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604163_TrackInfoFallbackRunnable
	implements Runnable
{
	final Audio604163 audio;
	final AudioItem item;

	Audio604163_TrackInfoFallbackRunnable(Audio604163 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This is the path with no track details. Artist, album, year and shoutcast are cleared so
		// earlier values never remain.
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		// Called before the fields are set here; the loaded listener calls it after them.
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
}
