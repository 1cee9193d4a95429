/*
 * Ends a track info lookup on the outer Audio604186 when no fetched data is available. It removes
 * dialog 3, clears the task and drops the old dialog 2. It then fills the dialog fields from the
 * AudioItem alone, with year, artist, album and notes blank, and shows dialog 2 again.
 */
package net.mivorio.dev528355.app520497;

final class Audio604186_TrackInfoFallbackRunnable implements Runnable {
	final Audio604186 outer;
	final AudioItem audioItem;

	Audio604186_TrackInfoFallbackRunnable(Audio604186 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Dialog 3 shows the progress, dialog 2 sets the ringtone
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.discardTrackInfoDialog();
		outer.dialogTitle = audioItem.title;
		outer.dialogYear = "";
		outer.dialogArtist = "";
		outer.dialogAlbum = "";
		outer.dialogNotes = "";
		outer.dialogDescription = audioItem.description;
		outer.resetTrackInfoScroll();
		// The flag is raised only after every field is set, so the rebuilt dialog 2 sees a
		// complete set of values.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
