/*
 * Handles the end of a track lookup for one Audio602872 item. The lookup is cancelled, the item's
 * title and description and the lookup's year, artist and album are copied into the activity, and
 * dialog 2 is prepared and shown once updateTrackInfo() has run.
 */
package net.mivorio.dev528355.app520497;

final class Audio602872_TrackInfoLoadedListener implements TrackInfoListener {
   final Audio602872 activity;
   final AudioItem item;

   Audio602872_TrackInfoLoadedListener(Audio602872 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed and the lookup cancelled first, so no later callback can act on this
      // item.
      this.activity.removeDialog(3);
      this.activity.cancelTrackInfoLookup();
      this.activity.trackInfoTitle = this.item.title;
      // A null info clears year, artist and album to empty strings instead of keeping the
      // previous track's values.
      if(info != null) {
         this.activity.trackInfoYear = info.year;
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
      } else {
         this.activity.trackInfoYear = "";
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
      }

      // No stream statistics come through this listener, so the shoutcast field is emptied on both
      // paths.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.updateTrackInfo();
      // Set after updateTrackInfo and before dialog 2 is shown, which displays the fields.
      this.activity.showingTrackInfo = true;
      this.activity.prepareTrackInfoDialog();
      this.activity.showDialog(2);
   }
}
