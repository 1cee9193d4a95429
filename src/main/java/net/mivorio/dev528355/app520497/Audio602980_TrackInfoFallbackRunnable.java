package net.mivorio.dev528355.app520497;

/**
 * Shows dialog 2 with only the item title and description. Every track info field is cleared to an
 * empty string.
 */
final class Audio602980_TrackInfoFallbackRunnable implements Runnable {
  final Audio602980 this$0;
  final AudioItem val$a;

  Audio602980_TrackInfoFallbackRunnable(Audio602980 activity, AudioItem item) {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.clearTrackInfoTask();
    this$0.discardTrackInfoDialog();
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoYear = "";
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    this$0.resetTrackInfoScroll();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
