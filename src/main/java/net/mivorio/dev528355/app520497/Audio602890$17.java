package net.mivorio.dev528355.app520497;

final class Audio602890$17 implements TrackInfoListener {
    final Audio602890 outer;
    final AudioItem item;

	Audio602890$17(Audio602890 audio, AudioItem item) {
		outer = audio;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Dialog 3 is removed before dialog 2 is shown below.
		outer.removeDialog(3);
        Audio602890.access$5000(outer);
		outer.infoTitle = ((AudioItem) item).title;

		// Missing track info gives empty strings, never null, for the shown fields.
		if (ti != null) {
			outer.infoArtist = ti.artist;
			outer.infoAlbum = ti.album;
			outer.infoGenre = ti.genre;

		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}

		// The comment is always cleared, even when track info is present.
		outer.infoComment = "";
		outer.infoDescription = ((AudioItem) item).description;
        Audio602890.access$4700(outer);
		outer.showTrackInfo = true;
        Audio602890.access$5200(outer);
		outer.showDialog(2);
	}

}
