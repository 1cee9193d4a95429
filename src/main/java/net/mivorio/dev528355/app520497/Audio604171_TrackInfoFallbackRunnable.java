package net.mivorio.dev528355.app520497;

final class Audio604171_TrackInfoFallbackRunnable implements Runnable {
    final Audio604171 this$0;
    final AudioItem val$item;
    
    Audio604171_TrackInfoFallbackRunnable(final Audio604171 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.refreshTrackInfoText();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
