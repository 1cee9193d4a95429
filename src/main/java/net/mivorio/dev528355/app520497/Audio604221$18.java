package net.mivorio.dev528355.app520497;

final class Audio604221$18 implements Runnable {
    final Audio604221 audio;
    final AudioItem item;

    Audio604221$18(Audio604221 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio604221.access$5000(this.audio);
        Audio604221.access$5200(this.audio);
        this.audio.infoLocation = this.item.location;
        this.audio.infoTitle = "";
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        // Fields are filled before showDialog(2) so the dialog shows this item.
        Audio604221.access$4700(this.audio);
        this.audio.trackInfoShown = true;
        this.audio.showDialog(2);
    }
}
