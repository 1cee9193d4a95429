/*
 * Callback run when the track lookup for one item finishes. It removes dialog 3 and clears the
 * task, copies title and description from the item and artist, album and year from the lookup,
 * then discards the old dialog 2 and shows a new one built from these values.
 */
package net.mivorio.dev528355.app520497;

final class Audio602859_TrackInfoLoadedListener
	implements TrackInfoListener
{

	final AudioItem item;
	final Audio602859 audio;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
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
		audio.resetTrackInfoScroll();
		// All fields are filled before showDialog, so the dialog reads the current values.
		audio.showingTrackInfo = true;
		audio.discardTrackInfoDialog();
		audio.showDialog(2);
	}

	Audio602859_TrackInfoLoadedListener(Audio602859 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
}
