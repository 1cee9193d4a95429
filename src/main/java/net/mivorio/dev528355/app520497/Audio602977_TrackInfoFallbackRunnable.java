/*
 * Runnable for an Audio602977 track info request that produced no details, so the item fixed at
 * construction supplies the only values shown. The activity's static helpers take the activity as
 * their argument and run around the direct writes to its trackInfo fields.
 */
package net.mivorio.dev528355.app520497;

/**
 * Opens dialog 2 with only the item's title and description; the other fields are empty.
 */
final class Audio602977_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio602977 activity;
  final AudioItem item;
  
  Audio602977_TrackInfoFallbackRunnable(Audio602977 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio602977.clearTrackInfoFields(this.activity);
    // Here the fields are refreshed before being filled, unlike in Audio602977_TrackInfoLoadedListener.
    Audio602977.refreshTrackInfoFields(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio602977.updateTrackInfoFields(this.activity);
    // Set just before showDialog(2), once every field holds this item's values.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
