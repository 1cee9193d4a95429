/*
 * Shows the Audio602890 info dialog with only the item's title and description when no track info
 * can be had, after closing the progress dialog and clearing the fetch state.
 */
package net.mivorio.dev528355.app520497;

final class Audio602890_TrackInfoFallbackRunnable implements Runnable {
    final Audio602890 outer;
    final AudioItem item;

	Audio602890_TrackInfoFallbackRunnable(Audio602890 audio, AudioItem item) {

		outer = audio;
        this.item = item;
	}

	@Override
	public final void run() {
		// These are the same empty fields as a null result in the track info listener, but
		// refreshTrackInfoDialog() runs before the fields are filled instead of after.
		outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.refreshTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
        outer.updateTrackInfoFields();
        // The flag is set just before dialog 2 is shown.
        outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
