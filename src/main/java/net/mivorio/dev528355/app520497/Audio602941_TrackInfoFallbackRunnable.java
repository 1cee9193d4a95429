package net.mivorio.dev528355.app520497;

final class Audio602941_TrackInfoFallbackRunnable implements Runnable {
    final /* synthetic */ Audio602941 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio602941_TrackInfoFallbackRunnable(Audio602941 audio602941, AudioItem audioItem) {
        this.this$0 = audio602941;
        this.val$a = audioItem;
    }

    /**
     * Shows the track dialog from the item alone. Every lookup field is cleared, so no values from
     * an earlier item remain.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.refreshTrackInfoText();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
