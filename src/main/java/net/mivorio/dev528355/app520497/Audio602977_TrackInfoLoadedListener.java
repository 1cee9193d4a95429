package net.mivorio.dev528355.app520497;

final class Audio602977_TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio602977 this$0;
  final AudioItem itm;
  
  Audio602977_TrackInfoLoadedListener(Audio602977 paramAudio602977, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio602977;
    this.itm = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the new fields.
    this.this$0.removeDialog(3);
    Audio602977.clearTrackInfoFields(this.this$0);
    this.this$0.trackInfoTitle = this.itm.title;
    // A null result still opens the dialog, with artist, album and year empty and the item's own
    // title and description.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;        
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The shoutcast field is always cleared here.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.itm.description;
    Audio602977.updateTrackInfoFields(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio602977.refreshTrackInfoFields(this.this$0);
    this.this$0.showDialog(2);
  }
}
