/*
 * Fills the activity's track info fields from the item alone, clearing artist, album, year and
 * stream text so nothing from an earlier track remains, then swaps progress dialog 3 for info
 * dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604156_ShowTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Audio604156 activity;

	Audio604156_ShowTrackInfoRunnable(Audio604156 activity,
						  AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
        activity.dismissLoadingState();
		activity.discardTrackInfoDialog();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
