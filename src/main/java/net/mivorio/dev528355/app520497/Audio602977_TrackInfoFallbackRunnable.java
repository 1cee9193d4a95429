package net.mivorio.dev528355.app520497;

/**
 * Opens dialog 2 with only the item's title and description; the other fields are empty.
 */
final class Audio602977_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio602977 this$0;
  final AudioItem itm;
  
  Audio602977_TrackInfoFallbackRunnable(Audio602977 paramAudio602977, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio602977;
    this.itm = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio602977.clearTrackInfoFields(this.this$0);
    // Here the fields are refreshed before being filled, unlike in Audio602977_TrackInfoLoadedListener.
    Audio602977.refreshTrackInfoFields(this.this$0);
    this.this$0.trackInfoTitle = this.itm.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.itm.description;
    Audio602977.updateTrackInfoFields(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
