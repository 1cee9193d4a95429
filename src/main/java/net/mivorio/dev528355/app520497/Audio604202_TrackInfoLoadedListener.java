/*
 * onTrackInfo removes dialog 3, calls clearTrackInfoTask and writes title and description from the
 * item. Artist, album and year come from the TrackInfo, or are empty strings when it is null.
 */
package net.mivorio.dev528355.app520497;

// Shows the track info dialog once the track info has been fetched.
final class Audio604202_TrackInfoLoadedListener
	implements TrackInfoListener {

	final Audio604202 activity;

	final AudioItem item;

	Audio604202_TrackInfoLoadedListener(Audio604202 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is emptied on both branches.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		// prepareTrackDialog runs after every field and the flag are set, just before
		// showDialog(2).
		activity.prepareTrackDialog();
		activity.showDialog(2);
    }

}
