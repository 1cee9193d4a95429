package net.mivorio.dev528355.app520497;

/**
 * Used when no track info is available: it shows dialog 2 with only the item's title and
 * description.
 */
final class Audio604159$18 implements Runnable {
	final Audio604159 audio;
	final AudioItem item;

	Audio604159$18(Audio604159 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio604159.access$5000(this.audio);
		Audio604159.access$5200(this.audio);
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoGenre = "";
		this.audio.infoComment = "";
		this.audio.infoDescription = this.item.description;
		Audio604159.access$4700(this.audio);
		this.audio.showTrackInfo = true;
		this.audio.showDialog(2);
	}
}
