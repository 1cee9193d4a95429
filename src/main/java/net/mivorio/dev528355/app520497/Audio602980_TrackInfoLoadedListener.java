package net.mivorio.dev528355.app520497;

final class Audio602980_TrackInfoLoadedListener implements TrackInfoListener {
  final Audio602980 this$0;
  final AudioItem val$a;

  Audio602980_TrackInfoLoadedListener(Audio602980 activity, AudioItem item) {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this$0.removeDialog(3);
    this$0.clearTrackInfoTask();
    this$0.trackInfoTitle = val$a.title;
    // A null info still opens dialog 2, with year, artist and album set to empty strings.
    if (info != null) {
      this$0.trackInfoYear = info.year;
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
    } else {
      this$0.trackInfoYear = "";
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    // All info fields are assigned before showDialog(2) is called.
    this$0.resetTrackInfoScroll();
    this$0.showingTrackInfo = true;
    this$0.discardTrackInfoDialog();
    this$0.showDialog(2);
  }
}
