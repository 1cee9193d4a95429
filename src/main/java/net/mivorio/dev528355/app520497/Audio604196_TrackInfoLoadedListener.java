/*
 * Runs once per finished lookup. It closes dialog 3, calls setNoTrackInfoDialogs, and writes
 * title, description, artist, album and year into the owner, with empty strings when no info came
 * back. The owner's setTrackInfo and setNotificationInfo are then called before dialog 2 opens.
 */
package net.mivorio.dev528355.app520497;

/**
 * Fills the owner's track fields from the fetched info and shows dialog 2.
 */
final class Audio604196_TrackInfoLoadedListener implements TrackInfoListener {

	final Audio604196 owner;
	final AudioItem item;

	Audio604196_TrackInfoLoadedListener(Audio604196 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.setNoTrackInfoDialogs();

		owner.trackInfoTitle = item.title;
		// A null result clears artist, album and year so values from the previous track are not
		// shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is blanked on every call, whatever the fetched info contains.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// All fields are set before setTrackInfo and setNotificationInfo read them, and the dialog
		// is shown last.
		owner.setTrackInfo();
		owner.showingTrackInfo = true;
		owner.setNotificationInfo();
		owner.showDialog(2);
	}
}
