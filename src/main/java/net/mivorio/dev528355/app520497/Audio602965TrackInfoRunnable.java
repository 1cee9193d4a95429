/*
 * Used when no TrackInfo is available. It closes dialog 3 and clears the views and pending state
 * before filling any field. It then fills the title and description from the item, blanks the
 * other fields, refreshes the text and opens dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio602965TrackInfoRunnable implements Runnable
{
	final Audio602965 activity;
	private final AudioItem item;

	Audio602965TrackInfoRunnable(Audio602965 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfoViews();
		activity.clearPendingTrackState();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoText();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
