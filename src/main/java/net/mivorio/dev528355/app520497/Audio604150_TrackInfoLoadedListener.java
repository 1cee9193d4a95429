/*
 * Listener that receives a TrackInfo for the AudioItem captured at construction and opens the
 * activity's dialog 2 with it. onTrackInfo removes dialog 3 and ends the fetch. It copies artist,
 * album and year from the result, or blanks them when the result is null, and takes the title and
 * description from the item. It then resets the scroll, sets trackInfoShown and discards dialog 2
 * before showing it again.
 */
package net.mivorio.dev528355.app520497;

final class Audio604150_TrackInfoLoadedListener implements TrackInfoListener {

	final Audio604150 audio;
	final AudioItem item;

	Audio604150_TrackInfoLoadedListener(Audio604150 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoTask();
		this.audio.infoTitle = this.item.title;
		// With no info, artist, album and year become empty strings so none keep values from a
		// previous track.
		if (info != null)
		{
			this.audio.infoArtist = info.artist;
			this.audio.infoAlbum = info.album;
			this.audio.infoYear = info.year;
		}
		else
		{
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoYear = "";
		}
		// The shoutcast field is always cleared, and the description always comes from the item.
		this.audio.infoShoutcast = "";
		this.audio.infoDescription = this.item.description;
		// The scroll position is reset only after every info field is filled in, and the dialog
		// is shown last so it sees them.
		this.audio.resetTrackInfoScroll();
		this.audio.trackInfoShown = true;
		this.audio.discardTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
