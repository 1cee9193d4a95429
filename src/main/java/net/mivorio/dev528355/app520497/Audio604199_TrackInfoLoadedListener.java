/*
 * Listener for one item. onTrackInfo drops dialog 3, calls clearTrackInfoTask, writes title and
 * description from the item and artist, album and year from the TrackInfo, and blanks shoutcast.
 */
package net.mivorio.dev528355.app520497;

/**
 * Fills the activity's track info fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class Audio604199_TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio604199    activity;
	final AudioItem  item;
	
	Audio604199_TrackInfoLoadedListener(Audio604199 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year set to empty strings
		// rather than left from an earlier item.
		if(null != info)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is blanked on both branches.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		// Unlike the fallback runnable, this listener calls discardTrackInfoDialog after the
		// fields and flag are set, just before showDialog(2).
		activity.discardTrackInfoDialog();
		activity.showDialog(2);
	}
}
