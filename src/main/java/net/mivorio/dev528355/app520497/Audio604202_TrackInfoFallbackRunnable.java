/*
 * Runnable that shows dialog 2 for one item with only its title and description. After removing
 * dialog 3 and calling clearTrackInfoTask and prepareTrackDialog, it empties artist, album, year
 * and shoutcast.
 */
package net.mivorio.dev528355.app520497;

final class Audio604202_TrackInfoFallbackRunnable
	implements Runnable {

	final Audio604202 activity;
	final AudioItem item;

	Audio604202_TrackInfoFallbackRunnable(Audio604202 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.prepareTrackDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
