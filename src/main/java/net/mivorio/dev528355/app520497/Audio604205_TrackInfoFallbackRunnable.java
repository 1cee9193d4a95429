/*
 * Runnable that, for one item, ends the activity's track info request and shows dialog 2 built
 * from the item alone. Dialog 3 is removed and the request is finished first. The URL and title
 * then come from the item, while artist, album, year and comment are blanked. Last, the loaded
 * flag is set and dialog 2 is shown.
 */
package net.mivorio.dev528355.app520497;

final class Audio604205_TrackInfoFallbackRunnable implements Runnable {

    final AudioItem item;
    final Audio604205 activity;

	Audio604205_TrackInfoFallbackRunnable(Audio604205 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void run() {
        this.activity.removeDialog(3);
        this.activity.finishTrackInfoRequest();
        // Same outcome as a null info in the track info listener, except that
        // prepareTrackInfoDialog runs here before the track fields are set.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackUrl = item.uri;
    	this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
    	this.activity.trackComment = "";
    	this.activity.trackTitle = item.title;
    	this.activity.resetTrackInfoScroll();
    	this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
	}

}
