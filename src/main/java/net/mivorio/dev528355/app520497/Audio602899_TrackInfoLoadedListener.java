/*
 * Turns a TrackInfo for an AudioItem into the Audio602899 track info dialog. Both branches take
 * the same steps: assign six fields, call updateTrackInfoFields, set showingTrackInfo, refresh the
 * dialog and show dialog 2. They differ only in where artist, album and year come from.
 */
package net.mivorio.dev528355.app520497;

final class Audio602899_TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio602899 audio;
  final AudioItem item;

  Audio602899_TrackInfoLoadedListener(Audio602899 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. The title always comes from the item.
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    // A null TrackInfo still opens dialog 2, with blank artist, album and year. The description
    // always comes from the item.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
      // trackInfoShoutcast is never taken from the TrackInfo and is blank in both branches.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.updateTrackInfoFields();
      this.audio.showingTrackInfo = true;
      this.audio.refreshTrackInfoDialog();
      this.audio.showDialog(2);
      return;
    }
    // Null branch: the same sequence as above with empty strings, so a change to the call order
    // must be made in both branches to keep them alike.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoFields();
    this.audio.showingTrackInfo = true;
    this.audio.refreshTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
