/*
 * Receives the fetched TrackInfo for one item and shows it. Dialog 3 is removed and the fetch
 * ended, then the activity's fields are filled from two sources: title and description from the
 * item, and artist, album and year from the result. A null result leaves those three as empty
 * strings, and the stream field is always emptied. The info dialog is discarded and dialog 2 shown
 * last.
 */
package net.mivorio.dev528355.app520497;

/**
 * Fills the track info fields from the result and shows them.
 */
final class Audio604154_TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio604154 audio;
  final AudioItem item;

  Audio604154_TrackInfoLoadedListener(Audio604154 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.finishFetchingTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    // With no track info, empty strings replace any values left from an earlier item.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Cleared on this path whether or not track info was found.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // All fields are assigned before resetTrackInfoScroll and showDialog(2) run.
    this.audio.resetTrackInfoScroll();
    this.audio.showingTrackInfo = true;
    this.audio.discardTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
