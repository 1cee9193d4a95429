/*
 * Receives the TrackInfo loaded for one item and shows it on Audio604159. The title and
 * description always come from the item, while artist, album and year come from the TrackInfo or
 * are blanked when it is null. After the fields are set and the scroll is reset, the old info
 * dialog is discarded and dialog 2 is shown.
 */
package net.mivorio.dev528355.app520497;

final class Audio604159_TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio604159 audio;
  final AudioItem item;

  Audio604159_TrackInfoLoadedListener(Audio604159 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the collected info.
    this.audio.removeDialog(3);
    this.audio.clearTrackInfoTask();
    this.audio.trackInfoTitle = this.item.title;
    // When trackInfo is null, artist, album and year are blanked so that values from an earlier
    // track are not shown.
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
    // The stream text is always blank on this path, whatever trackInfo holds.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.resetTrackInfoScroll();
    // The flag is set before showDialog(2), which is the dialog it applies to.
    this.audio.showingTrackInfo = true;
    // The old dialog is discarded only after every field is set, just before showDialog(2) asks
    // for dialog 2 again.
    this.audio.discardTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
