/*
 * Receives a finished track info lookup for the AudioItem captured at construction and applies it
 * to an Audio602944 activity. The progress dialog 3 is removed and the fetch state cleared. The
 * info texts are then filled, and dialog 2 is shown once showingTrackInfo is set and the dialog
 * refreshed.
 */
package net.mivorio.dev528355.app520497;

final class Audio602944_TrackInfoLoadedListener
implements TrackInfoListener
{
	final Audio602944 activity;
	final AudioItem track;
	Audio602944_TrackInfoLoadedListener(Audio602944 activity, AudioItem track)
	{
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The activity is cleared before assigning, so fields not set here keep no values from a
		// previous track.
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.trackInfoTitle = this.track.title;
		// A null trackInfo leaves artist, album and year blank. Title and description always come
		// from the track.
		if (trackInfo != null)
		{
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The stream text is always blank on this path, whatever the lookup returned, so only the
		// other texts can carry data.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.track.description;
		this.activity.updateTrackInfoFields();
		this.activity.showingTrackInfo = true;
		this.activity.refreshTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
