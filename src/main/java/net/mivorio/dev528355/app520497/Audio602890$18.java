package net.mivorio.dev528355.app520497;

final class Audio602890$18 implements Runnable {
    final Audio602890 outer;
    final AudioItem item;

	Audio602890$18(Audio602890 audio, AudioItem item) {

		outer = audio;
        this.item = item;
	}

	@Override
	public final void run() {
		// These are the same empty fields as a null result in the track info listener, but
		// access$5200 runs before the fields are filled instead of after.
		outer.removeDialog(3);
        Audio602890.access$5000(outer);
        Audio602890.access$5200(outer);
		outer.infoTitle = ((AudioItem) item).title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = ((AudioItem) item).description;
        Audio602890.access$4700(outer);
        outer.showTrackInfo = true;
		outer.showDialog(2);
	}

}
