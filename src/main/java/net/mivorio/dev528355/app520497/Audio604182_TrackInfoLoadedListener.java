package net.mivorio.dev528355.app520497;

final class Audio604182_TrackInfoLoadedListener implements TrackInfoListener {

    final /* synthetic */ Audio604182 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio604182_TrackInfoLoadedListener(Audio604182 paramAudio604182, AudioItem paramAudioItem) {
        super();
        this$0 = paramAudio604182;
        val$item = paramAudioItem;
    }

    /**
     * Replaces dialog 3 with dialog 2 showing the item's title and description. With null info,
     * artist, album and year are set empty rather than keeping earlier values.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackLabels();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackView();
        this$0.showDialog(2);
    }
}
