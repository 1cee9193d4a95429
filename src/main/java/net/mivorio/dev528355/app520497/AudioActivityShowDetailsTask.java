package net.mivorio.dev528355.app520497;

/**
 * Shows track details with only the item's title and description. All other fields are blanked so
 * earlier values don't carry over.
 */
final class AudioActivityShowDetailsTask implements Runnable {
    final Audio604172 activity;
    final AudioItem item;
    
    AudioActivityShowDetailsTask(Audio604172 _activity, AudioItem _item) {
      activity = _activity;
      item = _item;
    }
    
    @Override
    public final void run() {
      // remove the progress dialog
      activity.removeDialog(3);
      // reset the data
      activity.resetTrackInfo();
      
      // update field views
      activity.updateTrackViews();
      
      // copy the data over
      activity.trackTitle = item.title;
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
      activity.trackShoutcast = "";
      // Fields must be set before populateTrackFields, which reads them.
      activity.trackDescription = item.description;

      // update field views
      activity.populateTrackFields();

      // show the track info dialog
      activity.showingTrackInfo = true;
      activity.showDialog(2);
    }
  }
