/*
 * Builds Audio604220's track-details dialog from an AudioItem alone, resetting and preparing the
 * activity's state before filling the info fields, pushing them to the views and showing dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604220_TrackInfoFallbackRunnable implements Runnable {
    final Audio604220 activity;
	final AudioItem item;
		
	Audio604220_TrackInfoFallbackRunnable(Audio604220 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
		
	/**
	 * Used when no track info is available. It shows dialog 2 with only the item's title and
	 * description, and blanks the other fields.
	 */
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		// Views are updated only after every field is assigned, so they receive this item's
		// values.
		activity.applyTrackInfoToViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
