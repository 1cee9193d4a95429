/*
 * Listener that takes the TrackInfo fetched for one item, writes its artist, album and year next
 * to the item's title and description, and replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604163_TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio604163 audio;
	final AudioItem item;

	Audio604163_TrackInfoLoadedListener(Audio604163 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Fields fall back to empty strings when trackInfo is null, so no earlier track's values
		// remain.
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.trackInfoTitle = item.title;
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
		// Shoutcast is emptied on both branches; no TrackInfo field feeds it.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		// The flag is set before showDialog(2) opens the info dialog.
		audio.showingTrackInfo = true;
		// Runs after the fields and flag are set, just before showDialog(2).
		audio.discardTrackInfoDialog();
		audio.showDialog(2);
	}
}
