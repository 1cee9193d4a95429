package net.mivorio.dev528355.app520497;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * set to empty strings so that no values from an earlier item remain.
 */
final class Audio604167_TrackInfoFallbackRunnable implements Runnable {
    final /* synthetic */ Audio604167 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio604167_TrackInfoFallbackRunnable(Audio604167 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoState();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
