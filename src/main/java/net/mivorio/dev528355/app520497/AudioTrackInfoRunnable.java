/*
 * Does what the track-info callback does, but without a lookup result: it takes down the waiting
 * dialog, blanks artist, album, year and comment, and keeps the item's title and description.
 */
package net.mivorio.dev528355.app520497;

final class AudioTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio604155 owner;

	AudioTrackInfoRunnable(Audio604155 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void run() {
        // Dialog 3 is shown while the track info is retrieved
        owner.removeDialog(3);
        owner.onTrackInfoRetrieved();
        // Unlike the callback, prepareInfoDialog runs here before the info fields are assigned.
        owner.prepareInfoDialog();
        owner.infoTitle = item.title;
        
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = item.description; 
        owner.updateInfoFields();
        
        owner.infoReady = true;
        // Dialog 2 shows the track info
        owner.showDialog(2);
    }

}
