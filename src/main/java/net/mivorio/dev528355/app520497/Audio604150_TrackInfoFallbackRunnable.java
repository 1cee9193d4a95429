/*
 * Runnable that opens the activity's dialog 2 from the captured AudioItem alone when no track info
 * can be had. It removes dialog 3 and ends the fetch, then discards the old dialog 2 so a new one
 * is built. It blanks artist, album, year and shoutcast, resets the scroll and sets trackInfoShown
 * before showing dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604150_TrackInfoFallbackRunnable implements Runnable {

	final Audio604150 audio;
	final AudioItem item;

	Audio604150_TrackInfoFallbackRunnable(Audio604150 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback when no track info is available. Only the title and description come from the
		// item.
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoTask();
		this.audio.discardTrackInfoDialog();
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoYear = "";
		this.audio.infoShoutcast = "";
		this.audio.infoDescription = this.item.description;
		this.audio.resetTrackInfoScroll();
		this.audio.trackInfoShown = true;
		// trackInfoShown is set before the dialog is shown, the same order as the listener path.
		this.audio.showDialog(2);
	}
}
