/*
 * Runnable for one Audio604164 and item that resets the track info fields for the no-details case
 * and opens dialog 2, after clearTrackInfoTask and discardTrackInfoDialog.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows dialog 2 with only the item's title and description. Unlike
 * Audio604164_TrackInfoLoadedListener, discardTrackInfoDialog runs before
 * the fields are set.
 */
final class Audio604164_TrackInfoFallbackRunnable implements Runnable {
	
	final AudioItem item;
    final Audio604164 audio;
    
    Audio604164_TrackInfoFallbackRunnable(Audio604164 audio, AudioItem item) {
        this.audio = audio;
    	this.item = item;
    }

	@Override
    public final void run(){
	
		audio.removeDialog(3);
	
		audio.clearTrackInfoTask();
        audio.discardTrackInfoDialog();

		audio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast become empty strings, never null, so an earlier item's
		// values do not carry over.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
			
		audio.resetTrackInfoScroll();

		audio.showingTrackInfo = true;
		audio.showDialog(2);				
		
	}

}
