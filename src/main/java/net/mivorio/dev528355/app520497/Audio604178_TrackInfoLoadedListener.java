/*
 * Turns a TrackInfo lookup result for one item into the Audio604178 activity's trackInfo fields:
 * title and description always come from the item, and artist, album and year come from the result
 * when there is one.
 */
package net.mivorio.dev528355.app520497;

/**
 * Fills the track info fields for this item and shows dialog 2 after removing dialog 3.
 */
final class Audio604178_TrackInfoLoadedListener implements TrackInfoListener {
 final Audio604178 audio;
 final AudioItem item;

	Audio604178_TrackInfoLoadedListener(Audio604178 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, so no earlier track's
		// values show.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is blanked on every call, so no stream details from an earlier
		// lookup remain beside this item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Text is refreshed before prepare and show, so the dialog displays the new fields.
		audio.refreshTrackInfoText();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
