package net.mivorio.dev528355.app520497;

/**
 * Shows the same fields as a null lookup result, but dismisses the other dialogs before setting
 * them rather than after.
 */
final class Audio604200_TrackInfoFallbackRunnable implements Runnable {

    final Audio604200 this$0;
    final AudioItem val$item;
    
    Audio604200_TrackInfoFallbackRunnable(Audio604200 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.stopLoading();
        this$0.dismissDialogs();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
