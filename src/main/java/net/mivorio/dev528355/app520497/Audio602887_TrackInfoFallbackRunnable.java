package net.mivorio.dev528355.app520497;

final class Audio602887_TrackInfoFallbackRunnable implements Runnable {
    final AudioItem aItem;
    final Audio602887 this$0;

    Audio602887_TrackInfoFallbackRunnable(Audio602887 Audio602887, AudioItem audioitem) {
        this$0 = Audio602887;
        aItem = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // The views are refreshed right after clearing, before the new title and description are
        // filled in.
        this$0.refreshTrackInfoViews();
        this$0.trackInfoTitle = aItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = aItem.description;
        this$0.populateTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
