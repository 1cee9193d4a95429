/*
 * Receives the result of a track info lookup for one audio item and shows it on the owner. It
 * closes dialog 3, clears the owner's lookup task, and copies the item's title and description
 * plus the looked-up artist, album and year into the owner's fields. It then calls
 * resetTrackInfoScroll, marks the info as showing, and rebuilds and opens dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604224_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio604224 owner;
	final AudioItem item;

	Audio604224_TrackInfoLoadedListener(Audio604224 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes dialog 3 first so it is gone before dialog 2 opens.
		owner.removeDialog(3);//automatically closes the dialog
		Audio604224.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		// Without track info the fields are blanked, so the dialog never shows values left over
		// from an earlier track.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
	        owner.trackInfoAlbum = trackInfo.album;
	        owner.trackInfoYear = trackInfo.year;
	    } else {
			owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
	    }
        // This field is blanked on every call, so stream details from an earlier lookup never
        // appear here.
        owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio604224.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		// Called after every field is set, so the rebuilt dialog shows the new values.
		Audio604224.discardTrackInfoDialog(owner);//Force "re-creation" of track info dialog
		owner.showDialog(2);
	}
}
