package net.mivorio.dev528355.app520497;

/**
 * Fills in only the item's title and description and blanks the other fields, the same as
 * Audio602956TrackInfoListener does for null info.
 */
final class Audio602956InfoFallback implements Runnable {

	final AudioItem item;
	final Audio602956 activity;

	Audio602956InfoFallback(Audio602956 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.cancelInfoFallback();
		activity.flipInfoAutoFlippingFlag();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.setInfoNotAvailable();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
