/*
 * Listener that receives the track info for one item, fills the owner's info fields and opens info
 * dialog 2 in place of dialog 3. Title and description always come from the item.
 */
package net.mivorio.dev528355.app520497;

final class Audio604229_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio604229 audio;
	final AudioItem item;

	Audio604229_TrackInfoLoadedListener(Audio604229 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes dialog 3 and stops the info task before filling the fields.
		audio.removeDialog(3);
		audio.cancelTrackInfoTask();
		audio.infoTitle = item.title;
		// A null trackInfo clears artist, album and year instead of keeping the previous track's
		// values.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		// The shoutcast field is cleared on this path whatever trackInfo holds.
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.refreshInfoDialog = true;
		// Unlike the fallback runnable, which discards the old dialog before setting fields, this
		// path discards it after every field is set and just before showDialog(2).
		audio.discardTrackInfoDialog();
		audio.showDialog(2);
	}

}
