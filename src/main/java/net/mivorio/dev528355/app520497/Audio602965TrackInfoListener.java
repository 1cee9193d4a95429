/*
 * Fills the activity's track-info fields for one AudioItem and opens dialog 2 in place of dialog
 * 3. Title and description always come from the item, never from the TrackInfo. Pending track
 * state is cleared only after showingTrackInfo is set, which is the reverse of the order the
 * runnable uses.
 */
package net.mivorio.dev528355.app520497;

final class Audio602965TrackInfoListener implements TrackInfoListener
{
	final Audio602965 activity;
	private final AudioItem item;

	Audio602965TrackInfoListener(Audio602965 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.clearTrackInfoViews();
		activity.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked. The comment is always cleared.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoText();
		activity.showingTrackInfo = true;
		activity.clearPendingTrackState();
		activity.showDialog(2);
	}
}
