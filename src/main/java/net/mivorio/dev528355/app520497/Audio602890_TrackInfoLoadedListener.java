/*
 * Handles a track info fetch result for one item on Audio602890, filling the activity's trackInfo
 * fields from the item and the info, then showing the info dialog in place of the progress dialog.
 */
package net.mivorio.dev528355.app520497;

final class Audio602890_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio602890 outer;
    final AudioItem item;

	Audio602890_TrackInfoLoadedListener(Audio602890 audio, AudioItem item) {
		outer = audio;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Dialog 3 is removed before dialog 2 is shown below.
		outer.removeDialog(3);
        outer.clearTrackInfo();
		// The title and, below, the description always come from the item, whatever the info
		// holds.
		outer.trackInfoTitle = item.title;

		// Missing track info gives empty strings, never null, for the shown fields.
		if (ti != null) {
			outer.trackInfoArtist = ti.artist;
			outer.trackInfoAlbum = ti.album;
			outer.trackInfoYear = ti.year;

		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// The comment is always cleared, even when track info is present.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
        outer.updateTrackInfoFields();
		outer.showingTrackInfo = true;
        outer.refreshTrackInfoDialog();
		outer.showDialog(2);
	}

}
