/*
 * Receives the result of a metadata lookup for one item on Audio604184 and shows it in dialog 2. A
 * null result leaves artist, album and year empty, while a non-null one copies them as they are,
 * null fields included. The shoutcast field is always emptied, and the old dialog 2 is discarded
 * just before showDialog(2).
 */
package net.mivorio.dev528355.app520497;

final class Audio604184_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio604184 owner;
	final AudioItem item;

	Audio604184_TrackInfoLoadedListener(Audio604184 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
        	owner.trackInfoArtist = trackInfo.artist;
        	owner.trackInfoAlbum = trackInfo.album;
        	owner.trackInfoYear = trackInfo.year;
        } else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.discardTrackInfoDialog();
        owner.showDialog(2);
    }
}
