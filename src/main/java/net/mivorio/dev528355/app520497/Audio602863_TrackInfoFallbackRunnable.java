/*
 * Shows item-only track info on Audio602863. After dialog 3 is removed, the views reset and dialog
 * 2 prepared, title and description come from the item and the other four fields are emptied
 * before refreshTrackInfoViews() and showDialog(2).
 */
package net.mivorio.dev528355.app520497;

/**
 * a {@link Runnable} to show track info from the provided audio item
 */
final class Audio602863_TrackInfoFallbackRunnable implements Runnable
{
	final Audio602863 activity;
	final AudioItem audioItem;

	Audio602863_TrackInfoFallbackRunnable(final Audio602863 activity, final AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void run()
	{
		activity.removeDialog(3);
		activity.resetTrackInfoViews();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = this.audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.audioItem.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
