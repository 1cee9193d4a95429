package net.mivorio.dev528355.app520497;

final class Audio602980$17 implements TrackInfoListener {
  final Audio602980 this$0;
  final AudioItem val$a;

  Audio602980$17(Audio602980 activity, AudioItem item) {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onInfoLoaded(TrackInfo info) {
    this$0.removeDialog(3);
    Audio602980.access$5000(this$0);
    this$0.infoItemTitle = val$a.title;
    // A null info still opens dialog 2, with title, artist and album set to empty strings.
    if (info != null) {
      this$0.infoTitle = info.title;
      this$0.infoArtist = info.artist;
      this$0.infoAlbum = info.album;
    } else {
      this$0.infoTitle = "";
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
    }
    this$0.infoDetails = "";
    this$0.infoItemDescription = val$a.description;
    // All info fields are assigned before showDialog(2) is called.
    Audio602980.access$4700(this$0);
    this$0.showingTrackInfo = true;
    Audio602980.access$5200(this$0);
    this$0.showDialog(2);
  }
}
