/*
 * Applies the outcome of a track info lookup to an Audio602977 activity and shows dialog 2. The
 * item given at construction provides the title and description, and a non-null TrackInfo adds
 * artist, album and year. The activity's static field helpers run in a fixed order:
 * clearTrackInfoFields() first, updateTrackInfoFields() after the writes, and
 * refreshTrackInfoFields() after showingTrackInfo is set.
 */
package net.mivorio.dev528355.app520497;

final class Audio602977_TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio602977 activity;
  final AudioItem item;
  
  Audio602977_TrackInfoLoadedListener(Audio602977 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the new fields.
    this.activity.removeDialog(3);
    Audio602977.clearTrackInfoFields(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year empty and the item's own
    // title and description.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;        
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is always cleared here.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio602977.updateTrackInfoFields(this.activity);
    // Set before refreshTrackInfoFields() and showDialog(2) run.
    this.activity.showingTrackInfo = true;
    Audio602977.refreshTrackInfoFields(this.activity);
    this.activity.showDialog(2);
  }
}
