package net.mivorio.dev528355.app520497;

final class Audio604193_TrackInfoFallbackRunnable implements Runnable {
    final Audio604193 this$0;
    final AudioItem val$item;

    Audio604193_TrackInfoFallbackRunnable(Audio604193 audio604193, AudioItem audioItem) {
        this.this$0 = audio604193;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // This fallback shows only the item's title and description. It calls prepareTrackDialog
        // before the fields are filled, unlike the TrackInfoListener path.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
