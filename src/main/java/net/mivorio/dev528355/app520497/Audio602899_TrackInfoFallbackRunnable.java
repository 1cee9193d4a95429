/*
 * Fills Audio602899's track info fields for an AudioItem that has no lookup data, then shows
 * dialog 2. The owner and item are fixed at construction, so one instance serves one item.
 */
package net.mivorio.dev528355.app520497;

final class Audio602899_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio602899 audio;
  final AudioItem item;

  Audio602899_TrackInfoFallbackRunnable(Audio602899 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This shows dialog 2 with only the item's title and description and blanks the other fields.
    // Here refreshTrackInfoDialog() runs before the fields are set.
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.refreshTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    // trackInfoShoutcast is blanked too, so no value from an earlier item carries into this
    // dialog.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Runs only after all six fields are assigned, and showingTrackInfo is set before
    // showDialog(2).
    this.audio.updateTrackInfoFields();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
