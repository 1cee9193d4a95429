/*
 * Receives the fetched info for one item and shows it in dialog 2 after closing progress dialog 3;
 * the title and description always come from the item, never from the fetched info.
 */
package net.mivorio.dev528355.app520497;

final class Audio604156_TrackInfoCallback implements TrackInfoListener
{
	final AudioItem item;
	final Audio604156 activity;

	Audio604156_TrackInfoCallback(Audio604156 activity,
					  AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
        activity.dismissLoadingState();
		activity.trackTitle = item.title;
		// A null result still opens the dialog, only with blank artist, album and year fields.
		if (trackInfo != null)
		{
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		}
		else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.discardTrackInfoDialog();
		activity.showDialog(2);
	}
}
