/*
 * Runnable built with an activity and one item. run removes dialog 3 and calls clearTrackInfoTask
 * and discardTrackInfoDialog before any field is written, then calls resetTrackInfoScroll and sets
 * the showingTrackInfo flag before showDialog(2).
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows the track info dialog with only the item's title and description. The other fields are
 * emptied so values from an earlier item do not remain.
 */
final class Audio604199_TrackInfoFallbackRunnable implements Runnable
{
	final Audio604199    activity;
	final AudioItem item;
	
	Audio604199_TrackInfoFallbackRunnable(Audio604199 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.discardTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		// The flag is set before showDialog, so it is already true when dialog 2 is requested.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
