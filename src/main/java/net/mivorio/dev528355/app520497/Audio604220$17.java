package net.mivorio.dev528355.app520497;

final class Audio604220$17 implements TrackInfoListener {
    final Audio604220 activity;
	final AudioItem item;
	Audio604220$17(Audio604220 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		Audio604220.access$5000(this.activity);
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
		this.activity.infoComment = "";
		this.activity.infoDescription = this.item.description;
		Audio604220.access$4700(this.activity);
		this.activity.trackInfoPending = true;
		Audio604220.access$5200(this.activity);
		this.activity.showDialog(2);
	}
}
