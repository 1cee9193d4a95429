/*
 * Listener that fills the activity's dialog 2 fields when a TrackInfo arrives for the AudioItem it
 * was built with. After removing dialog 3 and ending the fetch, it copies artist, album and year
 * from the result, or blanks them on null. It always clears the shoutcast text, then shows dialog
 * 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604151_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio604151 activity;
	final AudioItem item;
	
	Audio604151_TrackInfoLoadedListener(Audio604151 audio, AudioItem item) {
		super();
		activity = audio;
		this.item = item;
	}

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	    // Dialog 3 is removed before dialog 2 is filled and shown.
	    activity.removeDialog(3);
	    activity.clearTrackInfoTask();
	    activity.trackInfoTitle = item.title;
	    // When trackInfo is null, artist, album and year are shown empty. Title and description
	    // always come from the item.
	    if (trackInfo != null) {
	      activity.trackInfoArtist = trackInfo.artist;
	      activity.trackInfoAlbum = trackInfo.album;
	      activity.trackInfoYear = trackInfo.year;
	    } else {
	      activity.trackInfoArtist = "";
	      activity.trackInfoAlbum = "";
	      activity.trackInfoYear = "";
	    }
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    activity.resetTrackInfoScroll();
	    activity.showingTrackInfo = true;
	    // Here prepareTrackInfoDialog() runs after every field and the flag are set, whereas the
	    // fallback runnable calls it before filling them.
	    activity.prepareTrackInfoDialog();
	    activity.showDialog(2);
	}

}
