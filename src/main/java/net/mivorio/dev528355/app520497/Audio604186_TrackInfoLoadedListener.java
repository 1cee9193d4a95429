/*
 * Turns a TrackInfo for one AudioItem into the dialog 2 fields of the outer Audio604186. Title and
 * description always come from the item. Year, artist and album come from the info, or are blanked
 * when it is null, and notes are always blank. The old dialog 2 is discarded just before
 * showDialog, so the dialog is built again from the new values.
 */
package net.mivorio.dev528355.app520497;

final class Audio604186_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio604186 outer;
	final AudioItem audioItem;

	Audio604186_TrackInfoLoadedListener(Audio604186 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 shows the progress, dialog 2 sets the ringtone
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.dialogTitle = audioItem.title;
		// A null info is a valid outcome here: the dialog still opens, showing only the item's own
		// title and description.
		if (null != info) {
			outer.dialogYear = info.year;
			outer.dialogArtist = info.artist;
			outer.dialogAlbum = info.album;
		} else {
			outer.dialogYear = "";
			outer.dialogArtist = "";
			outer.dialogAlbum = "";
		}
		outer.dialogNotes = "";
		outer.dialogDescription = audioItem.description;
		outer.resetTrackInfoScroll();
		// showingTrackInfo is set before dialog 2 is shown.
		outer.showingTrackInfo = true;
		outer.discardTrackInfoDialog();
		outer.showDialog(2);
	}
}
