/*
 * Runnable used when no TrackInfo is available for an item. It ends the lookup task and discards
 * the old dialog before any field is written, then opens dialog 2.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows the same dialog as TrackInfoCallback using only the item's title and description, with the
 * other fields blank.
 */
final class Audio602837_TrackInfoFallback implements Runnable {
	final Audio602837 audio;
	final AudioItem item;
	
	Audio602837_TrackInfoFallback(Audio602837 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.discardTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll reset follows the assignments, so it runs after every field has its new
		// value.
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
