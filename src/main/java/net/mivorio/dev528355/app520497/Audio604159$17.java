package net.mivorio.dev528355.app520497;

final class Audio604159$17
  implements TrackInfoListener
{
  final Audio604159 audio;
  final AudioItem item;

  Audio604159$17(Audio604159 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the collected info.
    this.audio.removeDialog(3);
    Audio604159.access$5000(this.audio);
    this.audio.infoTitle = this.item.title;
    // When trackInfo is null, artist, album and genre are blanked so that values from an earlier
    // track are not shown.
    if (trackInfo != null)
    {
      this.audio.infoArtist = trackInfo.artist;
      this.audio.infoAlbum = trackInfo.album;
      this.audio.infoGenre = trackInfo.genre;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
    }
    this.audio.infoComment = "";
    this.audio.infoDescription = this.item.description;
    Audio604159.access$4700(this.audio);
    // The flag is set before showDialog(2), which is the dialog it applies to.
    this.audio.showTrackInfo = true;
    Audio604159.access$5200(this.audio);
    this.audio.showDialog(2);
  }
}
