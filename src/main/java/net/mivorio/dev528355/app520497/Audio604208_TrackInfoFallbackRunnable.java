/*
 * Runnable that replaces the activity's dialog 3 with dialog 2, filling the track-info fields from
 * the captured item alone. Title and description come from the item, and artist, album, year and
 * shoutcast are blanked, so no lookup result is needed.
 */
package net.mivorio.dev528355.app520497;

final class Audio604208_TrackInfoFallbackRunnable
	implements Runnable {
		
	final Audio604208 activity;
	final AudioItem item;
	
	Audio604208_TrackInfoFallbackRunnable(Audio604208 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same display as the track info listener, but with no track info at all.
		activity.removeDialog(3);
		// Prepare track info for display
		activity.clearTrackInfo();
		// prepareTrackInfoDialog runs here, before the fields are written, whereas the loaded
		// listener calls it after writing them.
		activity.prepareTrackInfoDialog();
		activity.m_trackInfoTitle = item.title;
		// Only the item's title and description are filled; the other fields stay empty.
		activity.m_trackInfoArtist = "";
		activity.m_trackInfoAlbum = "";
		activity.m_trackInfoYear = "";
		activity.m_trackInfoShoutcast = "";
		activity.m_trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		// Display track info
		activity.m_showingTrackInfo = true;
		activity.showDialog(2);
	}
}
