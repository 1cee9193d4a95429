/*
 * Opens the track-info dialog of Audio602813 for an item when no lookup result is available. It
 * removes dialog 3, calls resetPendingLookup() and prepareTrackInfo(), and fills the title and
 * description from the item with every other field blank. It then marks the info as showing and
 * shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

// Shows the track info dialog with only the item's own title and description.
final class Audio602813_TrackInfoFallback implements Runnable {
	Audio602813_TrackInfoFallback(final Audio602813 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, so it does not remain behind dialog 2.
		outer.removeDialog(3);
		outer.resetPendingLookup();
		// prepareTrackInfo() runs before the fields are set here; Audio602813_TrackInfoCallback
		// calls it only after filling them.
		outer.prepareTrackInfo();
		// Artist, album and year are cleared so values from an earlier lookup are not shown.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackDisplay();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private final Audio602813 outer;
	private final AudioItem item;
}
