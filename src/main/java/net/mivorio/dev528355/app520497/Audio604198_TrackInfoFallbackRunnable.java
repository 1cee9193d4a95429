package net.mivorio.dev528355.app520497;

final class Audio604198_TrackInfoFallbackRunnable implements Runnable {
    final Audio604198 this$0;
    private final AudioItem item;

    Audio604198_TrackInfoFallbackRunnable(Audio604198 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.setValid();
        this.this$0.showNowPlaying();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.buildTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
