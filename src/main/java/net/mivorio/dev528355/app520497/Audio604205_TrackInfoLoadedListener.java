/*
 * Receives the outcome of a track info lookup for one item. It closes dialog 3 and the activity's
 * request, writes the result into the activity's track fields, and shows dialog 2. The URL and
 * title always come from the captured item, so even a null result gives a dialog with usable
 * content. Artist, album and year come from the info only when it is present.
 */
package net.mivorio.dev528355.app520497;

final class Audio604205_TrackInfoLoadedListener implements TrackInfoListener {

    final AudioItem item;
    final Audio604205 activity;

	Audio604205_TrackInfoLoadedListener(Audio604205 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.finishTrackInfoRequest();
        this.activity.trackUrl = item.uri;
    	// Null info clears artist, album and year so values from a previous track are not shown.
    	if (info != null) {
    		this.activity.trackArtist = info.artist;
    		this.activity.trackAlbum = info.album;
    		this.activity.trackYear = info.year;
    	}
    	else {
    		this.activity.trackArtist = "";
    		this.activity.trackAlbum = "";
    		this.activity.trackYear = "";
    	}
    	// Comment is always cleared, and the title comes from the item, not from info.
    	this.activity.trackComment = "";
    	this.activity.trackTitle = item.title;
    	this.activity.resetTrackInfoScroll();
    	// Set after resetTrackInfoScroll and before the dialog is prepared and shown.
    	this.activity.trackInfoLoaded = true;
    	this.activity.prepareTrackInfoDialog();
    	this.activity.showDialog(2);
	}

}
