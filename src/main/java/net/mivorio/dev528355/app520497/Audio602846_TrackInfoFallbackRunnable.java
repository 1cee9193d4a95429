/*
 * Runnable that opens dialog 2 for one item without any TrackInfo. It clears the lookup task and
 * discards the dialog, writes title and description from the item and blanks the rest.
 */
package net.mivorio.dev528355.app520497;

final class Audio602846_TrackInfoFallbackRunnable implements Runnable
{

	final Audio602846 activity;

	final AudioItem item;

	Audio602846_TrackInfoFallbackRunnable(Audio602846 owner, AudioItem audioItem)
	{
		activity = owner;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		// Unlike the TrackInfoListener path, the dialog is prepared before the fields are filled.
		activity.discardTrackInfoDialog();
		// Only the item's own title and description are shown; every other field is blanked.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll reset runs once all six fields hold this item's values.
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
