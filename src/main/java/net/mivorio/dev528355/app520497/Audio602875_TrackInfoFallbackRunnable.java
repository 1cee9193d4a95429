package net.mivorio.dev528355.app520497;

final class Audio602875_TrackInfoFallbackRunnable implements Runnable {
    Audio602875_TrackInfoFallbackRunnable(Audio602875 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    final Audio602875 this$0;

    final AudioItem val$item;

    @Override
    public void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.itemName = val$item.title;
        this$0.title = "";
        this$0.artist = "";
        this$0.album = "";
        this$0.extra = "";
        this$0.itemUrl = val$item.uri;
        this$0.refreshTrackInfoText();
        this$0.infoShown = true;
        this$0.showDialog(2);
    }
}
