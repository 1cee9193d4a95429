/*
 * Opens dialog 2 on Audio604187 from the item alone, without fetched data, filling the shared info
 * fields that the loaded listener also fills.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows the info dialog from the item alone, with artist, album, year and comment left empty.
 */
final class Audio604187_TrackInfoFallbackRunnable implements Runnable {
	Audio604187_TrackInfoFallbackRunnable(Audio604187 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		// The pending task and the old info dialog are dropped before any field is set, so dialog
		// 2 is rebuilt from the new values.
		audio.clearTrackInfoTask();
		audio.discardTrackInfoDialog();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.resetTrackInfoScroll();
		// The flag is set before showDialog(2), the same order the loaded listener uses.
		audio.showTrackInfo = true;
		audio.showDialog(2);
	}
	
	final Audio604187 audio;
	
	final AudioItem item;
}
