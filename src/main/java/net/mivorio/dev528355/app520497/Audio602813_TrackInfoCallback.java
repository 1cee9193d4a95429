/*
 * Handles a track-info lookup result for one Audio602813 item. It removes dialog 3 and calls
 * resetPendingLookup(). Artist, album and year come from the result or are blank, while the title
 * and description come from the item and the shoutcast text is always blank. It then marks the
 * info as showing and opens dialog 2.
 */
package net.mivorio.dev528355.app520497;

// Shows the track info dialog, filled from the lookup result when there is one.
final class Audio602813_TrackInfoCallback implements TrackInfoListener {
	Audio602813_TrackInfoCallback(final Audio602813 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.resetPendingLookup();
		outer.trackInfoTitle = item.title;
		// Without a result the fields are cleared, so values from an earlier track are never
		// shown.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always cleared, whether or not a result arrived.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackDisplay();
		outer.showingTrackInfo = true;
		// prepareTrackInfo() is called after the fields are set here, whereas
		// Audio602813_TrackInfoFallback calls it before setting them.
		outer.prepareTrackInfo();
		outer.showDialog(2);
	}

	private final Audio602813 outer;
	private final AudioItem item;
}
