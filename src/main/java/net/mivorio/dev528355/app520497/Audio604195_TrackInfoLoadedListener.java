package net.mivorio.dev528355.app520497;

final class Audio604195_TrackInfoLoadedListener implements TrackInfoListener{
  final Audio604195 this$0;
  final AudioItem val$item;

  Audio604195_TrackInfoLoadedListener(Audio604195 audio604195, AudioItem audioitem)
  {
    this$0 = audio604195;
    val$item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);

    this$0.clearTrackInfo();

    this$0.trackInfoTitle = val$item.title;
    if (trackinfo != null)
    {
        this$0.trackInfoArtist = trackinfo.artist;
        this$0.trackInfoAlbum = trackinfo.album;
        this$0.trackInfoYear = trackinfo.year;
    }   
    else
    {
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
    }

    // The shoutcast field is always cleared here.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.refreshTrackInfoViews();
    this$0.showingTrackInfo = true;

    this$0.prepareTrackDialog();
    this$0.showDialog(2);
  }
}
