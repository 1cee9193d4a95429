/*
 * Shows track info built from the item alone. Dialog 3 is removed, the activity's fetch state is
 * ended and its info dialog discarded. Title and description are then copied from the item, while
 * artist, album, year and the stream field are set to empty strings. The scroll is reset and
 * dialog 2 opened only after every field has been assigned.
 */
package net.mivorio.dev528355.app520497;

/**
 * Fallback that shows the item's own title and description with every other field empty.
 */
final class Audio604154_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio604154 audio;
  final AudioItem item;

  Audio604154_TrackInfoFallbackRunnable(Audio604154 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.finishFetchingTrackInfo();
    // The info dialog is discarded before the fields are set here, unlike in the track info
    // listener.
    this.audio.discardTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.resetTrackInfoScroll();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
