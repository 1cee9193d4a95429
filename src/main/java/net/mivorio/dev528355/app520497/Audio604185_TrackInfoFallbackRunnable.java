/*
 * Opens dialog 2 using only the item's title and description when no track details are available.
 * It removes dialog 3, clears the pending task and any earlier dialog, and fills the activity's
 * shared dialog fields. It then sets showingTrackInfo.
 */
package net.mivorio.dev528355.app520497;

final class Audio604185_TrackInfoFallbackRunnable implements Runnable {
	final Audio604185 outer;
	final AudioItem item;

	Audio604185_TrackInfoFallbackRunnable(Audio604185 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// This fills the same fields as the track-info callback, but with the track fields left
		// empty.
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.discardTrackInfoDialog();
		outer.dialogTitle = item.title;
		outer.dialogYear = "";
		outer.dialogArtist = "";
		outer.dialogAlbum = "";
		outer.dialogNotes = "";
		outer.dialogDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		// Dialog 2 is shown only after all its fields are assigned.
		outer.showDialog(2);
	}
}
