package net.mivorio.dev528355.app520497;

final class Audio604195_TrackInfoFallbackRunnable implements Runnable{
  final Audio604195 this$0;
  final AudioItem val$item;

  Audio604195_TrackInfoFallbackRunnable(Audio604195 audio604195, AudioItem audioitem)
  {
    this$0 = audio604195;
    val$item = audioitem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.prepareTrackDialog();

    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.refreshTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
