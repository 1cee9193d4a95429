package net.mivorio.dev528355.app520497;

final class Audio604188$18 implements Runnable {
	
	final Audio604188 audio;
	final AudioItem item;
	
	Audio604188$18(Audio604188 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same steps as the listener, but with no track info, so every field except title and path
		// is blank.
		audio.removeDialog(3);
		Audio604188.access$5000(audio);
		Audio604188.access$5200(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackPath = item.path;
		Audio604188.access$4700(audio);
		audio.trackInfoLoaded = true;
		audio.showDialog(2);
	}
}
