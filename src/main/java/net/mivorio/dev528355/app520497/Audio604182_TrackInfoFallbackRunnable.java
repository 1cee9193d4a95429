package net.mivorio.dev528355.app520497;

final class Audio604182_TrackInfoFallbackRunnable implements Runnable {

    final /* synthetic */ Audio604182 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio604182_TrackInfoFallbackRunnable(Audio604182 paramAudio604182, AudioItem paramAudioItem) {
        super();
        this$0 = paramAudio604182;
        val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.refreshTrackView();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackLabels();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
