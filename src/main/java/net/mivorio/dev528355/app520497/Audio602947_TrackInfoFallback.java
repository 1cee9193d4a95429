/*
 * Runnable that rebuilds the activity's track info dialog from an AudioItem alone, keeping its
 * title and description and blanking artist, album, year and shoutcast, then shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio602947_TrackInfoFallback implements Runnable {
	final Audio602947 activity;
	final AudioItem item;

	Audio602947_TrackInfoFallback(Audio602947 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same display as TrackInfoReceiver without trackInfo, but prepareTrackInfoDialog runs
		// before the fields are set.
		activity.removeDialog(3);

		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Views refresh only after all six fields are assigned, so they show the item's values,
		// not cleared ones.
		activity.updateTrackInfoViews();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
