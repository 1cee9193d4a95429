/*
 * Turns the result of a track lookup into Audio602863's track-info fields. A null result gives
 * empty artist, album and year, while title and description always come from the item and the
 * shoutcast field is always emptied. The views are refreshed and showingTrackInfo set before
 * dialog 2 is prepared and shown.
 */
package net.mivorio.dev528355.app520497;

/**
 * a {@link net.mivorio.dev528355.app520497.TrackInfoListener} to listen for when track info loads
 */
final class Audio602863_TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio602863 activity;
	final AudioItem audioItem;

	Audio602863_TrackInfoLoadedListener(final Audio602863 activity, final AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.resetTrackInfoViews();
		activity.trackInfoTitle = this.audioItem.title;
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.audioItem.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
