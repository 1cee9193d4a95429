/*
 * Takes loaded track info and shows it in dialog 2. The title and description come from the item,
 * and year, artist and album come from the info. Notes always end up empty.
 */
package net.mivorio.dev528355.app520497;

final class Audio604185_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio604185 outer;
	final AudioItem item;

	Audio604185_TrackInfoLoadedListener(Audio604185 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.dialogTitle = item.title;
		// When info is null, year, artist and album are set to empty strings instead of being read
		// through a null reference.
		if (info != null) {
			outer.dialogYear = info.year;
			outer.dialogArtist = info.artist;
			outer.dialogAlbum = info.album;
		}
		else {
			outer.dialogYear = "";
			outer.dialogArtist = "";
			outer.dialogAlbum = "";
		}
		outer.dialogNotes = "";
		outer.dialogDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		// Unlike the fallback runnable, this discards the earlier dialog after the fields are set,
		// not before.
		outer.discardTrackInfoDialog();
		// This is shown last, after every dialog field has been set.
		outer.showDialog(2);
	}
}
