/*
 * TrackInfoListener bound to one Audio602881 and one AudioItem: onTrackInfo copies the item's
 * title and description and the lookup's artist, album and year into the owner's fields, then
 * refreshes the views, sets showingTrackInfo and calls prepareTrackInfo() before showing dialog 2.
 */
package net.mivorio.dev528355.app520497;

/**
 * When the track info lookup finishes, closes dialog 3 and shows dialog 2 with the results.
 */
final class Audio602881_TrackInfoLoadedListener implements TrackInfoListener {
    Audio602881_TrackInfoLoadedListener(final Audio602881 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    final Audio602881 owner;
    final AudioItem item;
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank while title and description still come
		// from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The stream field is cleared on this path whether or not a result arrived, so old stream
		// data never shows with new track data.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Views are updated before showDialog so the dialog opens with the new values.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfo();
		owner.showDialog(2);
	}
}
