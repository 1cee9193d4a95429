package net.mivorio.dev528355.app520497;

final class Audio604218_TrackInfoFallbackRunnable implements Runnable {
    final Audio604218 outer;
    final AudioItem val$item;

    Audio604218_TrackInfoFallbackRunnable(Audio604218 audio, AudioItem audioItem) {
        this.outer = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoTask();
        this.outer.discardTrackInfoDialog();
        this.outer.infoTitle = this.val$item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.val$item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.trackInfoAvailable = true;
        this.outer.showDialog(2);
    }
}
