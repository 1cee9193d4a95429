package net.mivorio.dev528355.app520497;

/**
 * a {@link Runnable} to show track info from the provided audio item
 */
final class ShowTrackInfoTask implements Runnable
{
	final Audio602863 activity;
	final AudioItem audioItem;

	ShowTrackInfoTask(final Audio602863 activity, final AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void run()
	{
		activity.removeDialog(3);
		Audio602863.resetTrackInfoViews(activity);
		Audio602863.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = this.audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.audioItem.description;
		Audio602863.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
