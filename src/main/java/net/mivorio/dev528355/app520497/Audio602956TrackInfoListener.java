/*
 * Fills the activity's info fields for one item when track info arrives, then removes dialog 3 and
 * shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio602956TrackInfoListener implements TrackInfoListener {

	final AudioItem item;
	final Audio602956 activity;

	Audio602956TrackInfoListener(Audio602956 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		// The fallback is cancelled before the fields are written, so it cannot later overwrite
		// them.
		activity.cancelInfoFallback();
		activity.infoTitle = item.title;
		// A null trackInfo blanks artist, album and year; the title and description always come
		// from the item.
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.setInfoNotAvailable();
		activity.showingTrackInfo = true;
		activity.flipInfoAutoFlippingFlag();
		activity.showDialog(2);
	}
}
