/*
 * Handles a completed track-info lookup for Audio604220. Dialog 3 is removed and the state is
 * reset. The info fields are filled from the item, plus the TrackInfo's artist, album and genre
 * when present, before dialog 2 is prepared and shown.
 */
package net.mivorio.dev528355.app520497;

final class Audio604220_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604220 activity;
	final AudioItem item;
	Audio604220_TrackInfoLoadedListener(Audio604220 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		this.activity.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoGenre = trackInfo.genre;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}
		// Comment is blanked in both branches, since no TrackInfo field feeds it.
		this.activity.infoComment = "";
		this.activity.infoDescription = this.item.description;
		this.activity.applyTrackInfoToViews();
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
