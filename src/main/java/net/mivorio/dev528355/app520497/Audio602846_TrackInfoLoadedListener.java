/*
 * TrackInfoListener for one Audio602846 and one AudioItem that swaps dialog 3 for dialog 2 once a
 * lookup answers. It clears the lookup task first, writes the six track fields and resets the
 * scroll. It discards the old dialog just before showing the new one.
 */
package net.mivorio.dev528355.app520497;

final class Audio602846_TrackInfoLoadedListener implements TrackInfoListener
{

	final Audio602846 activity;

	final AudioItem item;

	Audio602846_TrackInfoLoadedListener(Audio602846 owner, AudioItem audioItem)
	{
		activity = owner;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		// Title and description always come from item; only artist, album and year come from
		// track.
		activity.trackInfoTitle = item.title; // Witch track are we on again?
		if (track != null)
		{
			activity.trackInfoArtist = track.artist;
			activity.trackInfoAlbum = track.album;
			activity.trackInfoYear = track.year;
		}
		else
		{
			// A null track blanks these fields.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is blank on both branches.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		// Set before the dialog is prepared and shown.
		activity.showingTrackInfo = true;
		activity.discardTrackInfoDialog();
		activity.showDialog(2);
	}
}
