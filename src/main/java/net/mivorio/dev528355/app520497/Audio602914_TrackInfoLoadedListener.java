/*
 * Takes fetched track details and copies artist, album and year into Audio602914's shared track
 * fields, together with the item's title and URI. It then replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio602914_TrackInfoLoadedListener
	implements TrackInfoListener
{

	Audio602914_TrackInfoLoadedListener(Audio602914 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked rather than
		// kept from an earlier track.
		if (trackinfo != null)
		{
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
			// The year value goes into trackGenre, and no genre is read from TrackInfo.
			audio.trackGenre = trackinfo.year;
		} else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackLocation = item.uri;
		audio.refreshTrackInfoText();
		audio.trackInfoPending = true;
		// Called only after every field and trackInfoPending have been set.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}

	final Audio602914 audio;
	final AudioItem item;
}
