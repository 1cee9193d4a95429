package net.mivorio.dev528355.app520497;

final class Audio604195$17 implements TrackInfoListener{
  final Audio604195 this$0;
  final AudioItem val$item;

  Audio604195$17(Audio604195 audio604195, AudioItem audioitem)
  {
    this$0 = audio604195;
    val$item = audioitem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackinfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);

    Audio604195.access$5000(this$0);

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
    Audio604195.access$4700(this$0);
    this$0.showingTrackInfo = true;

    Audio604195.access$5200(this$0);
    this$0.showDialog(2);
  }
}
