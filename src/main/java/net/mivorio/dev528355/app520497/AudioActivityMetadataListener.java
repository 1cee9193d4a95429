package net.mivorio.dev528355.app520497;

/**
 * Fills the activity's track fields from metadata and opens the track info dialog.
 */
final class AudioActivityMetadataListener implements TrackMetadataCallback {
  final Audio604172 activity;
  final AudioItem item;
  
  AudioActivityMetadataListener(Audio604172 _activity, AudioItem _item) {
    activity = _activity;
    item = _item;
  }
  
  @Override
  public final void onTrackInfoLoaded(final TrackMetadata metadata) {
    // remove the progress dialog
    activity.removeDialog(3);
    
    // reset the data
    Audio604172.resetTrackInfo(activity);
    
    // copy the data over
    activity.trackTitle = item.title;
    // Metadata may be null. The fields are then blanked so no values from a previous track remain.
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
    // trackShoutcast is always cleared on this path.
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    
    // update field views
    Audio604172.populateTrackFields(activity);
    
    // show the track info dialog
    activity.showingTrackInfo = true;
    Audio604172.updateTrackViews(activity);
    activity.showDialog(2);
  }
}
