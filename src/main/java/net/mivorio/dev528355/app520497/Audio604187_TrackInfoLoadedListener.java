/*
 * Receives fetched track info for one item, copies it into Audio604187's shared info fields and
 * opens dialog 2. A null result still opens the dialog, with the fetched fields blank instead of
 * failing.
 */
package net.mivorio.dev528355.app520497;

final class Audio604187_TrackInfoLoadedListener implements TrackInfoListener {
	Audio604187_TrackInfoLoadedListener(Audio604187 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Title and description always come from the item. Artist, album and year are blanked when no
	 * track info arrived.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The dialog is removed before the info fields are filled and before dialog 2 is shown.
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.infoTitle = item.title;
		// Example: with trackInfo null, artist, album and year become "", while title and
		// description still come from the item.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		// The comment field is cleared on both branches and is never read from trackInfo.
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showTrackInfo = true;
		// Unlike the fallback runnable, the old dialog is discarded only after the fields are
		// filled, just before showDialog(2).
		audio.discardTrackInfoDialog();
		audio.showDialog(2);
	}
	
	final Audio604187 audio;
	
	final AudioItem item;
}
