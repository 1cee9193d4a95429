package net.mivorio.dev528355.app520497;

final class Audio602875_TrackInfoLoadedListener implements TrackInfoListener {
    Audio602875_TrackInfoLoadedListener(Audio602875 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    final Audio602875 this$0;

    final AudioItem val$item;

    /**
     * A null trackinfo blanks the fields so nothing from a previous item is shown. Every field is
     * set before showDialog(2).
     */
    @Override
    public void onTrackInfo(net.mivorio.dev528355.app520497.TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.itemName = val$item.title;
        if (trackinfo != null) {
            this$0.title = trackinfo.year;
            this$0.artist = trackinfo.artist;
            this$0.album = trackinfo.album;
        } else {
            this$0.title = "";
            this$0.artist = "";
            this$0.album = "";
        }

        this$0.extra = "";
        this$0.itemUrl = val$item.uri;
        this$0.refreshTrackInfoText();
        this$0.infoShown = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
