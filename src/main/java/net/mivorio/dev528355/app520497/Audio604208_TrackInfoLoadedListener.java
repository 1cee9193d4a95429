/*
 * Listener for a finished track-info lookup that copies the result into the activity's track-info
 * fields and then swaps dialog 3 for dialog 2. It holds the activity and the item it was created
 * for. The item supplies the title and description, and the lookup result supplies only artist,
 * album and year.
 */
package net.mivorio.dev528355.app520497;

final class Audio604208_TrackInfoLoadedListener
	implements TrackInfoListener {
	
	final Audio604208 activity;
	final AudioItem item;

	Audio604208_TrackInfoLoadedListener(Audio604208 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		// Prepare track info for display
		activity.clearTrackInfo();
		// The title comes from the item even when trackinfo is non-null, so a result never changes
		// it.
		activity.m_trackInfoTitle = item.title;
		// A null trackinfo leaves artist, album and year as empty strings rather than null.
		if (trackinfo != null) {
			activity.m_trackInfoArtist = trackinfo.artist;
			activity.m_trackInfoAlbum = trackinfo.album;
			activity.m_trackInfoYear = trackinfo.year;
		} else {
			activity.m_trackInfoArtist = "";
			activity.m_trackInfoAlbum = "";
			activity.m_trackInfoYear = "";
		}
		// Always cleared on this path.
		activity.m_trackInfoShoutcast = "";
		activity.m_trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		// Display track info
		activity.m_showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		// showingTrackInfo is set and the dialog prepared before it is shown.
		activity.showDialog(2);
	}
}
