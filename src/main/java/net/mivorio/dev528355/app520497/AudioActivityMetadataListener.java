/*
 * When track metadata arrives for one item, clears the activity's track fields, then fills them
 * from the item and the metadata. It then refreshes the views and shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class AudioActivityMetadataListener implements TrackInfoListener {
  final Audio604172 activity;
  final AudioItem item;
  
  AudioActivityMetadataListener(Audio604172 _activity, AudioItem _item) {
    activity = _activity;
    item = _item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo metadata) {
    // remove the progress dialog
    activity.removeDialog(3);
    
    // reset the data
    activity.resetTrackInfo();
    
    // copy the data over
    activity.trackTitle = item.title;
    if (metadata != null) {
      activity.trackArtist = metadata.artist;
      activity.trackAlbum = metadata.album;
      activity.trackYear = metadata.year;
    }
    else {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    
    // update field views
    activity.populateTrackFields();
    
    // show the track info dialog
    activity.showingTrackInfo = true;
    // The flag is set before this call, so updateTrackViews already sees it as true.
    activity.updateTrackViews();
    activity.showDialog(2);
  }
}
