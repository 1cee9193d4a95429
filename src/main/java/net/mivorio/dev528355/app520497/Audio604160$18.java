package net.mivorio.dev528355.app520497;

final class Audio604160$18 implements Runnable {
    final Audio604160 audio;
    final AudioItem item;

    Audio604160$18(final Audio604160 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
	    Audio604160.access$5000(audio);
	    Audio604160.access$5200(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
	    audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoLocation = item.location;
        Audio604160.access$4700(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
