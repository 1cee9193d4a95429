/*
 * Receives the lookup result for one item through TrackInfoListener and copies it into the
 * Audio602953's track info fields.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows the lookup result for the item in dialog 2 after removing dialog 3. A null trackInfo
 * leaves artist, album and year empty, but the item's title and description are still shown.
 */
final class Audio602953_TrackInfoLoadedListener implements TrackInfoListener {
   final Audio602953 activity;
   final AudioItem item;
   
   Audio602953_TrackInfoLoadedListener(Audio602953 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
      // The title is the item's own, never one from the lookup.
      this.activity.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         // Artist, album and year are copied as given, so null values inside a non-null trackInfo
         // reach the activity unchanged.
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }
      // This listener never fills the shoutcast field; it is cleared on both branches.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.refreshTrackInfoViews();
      this.activity.showingTrackInfo = true;
      // Runs after the fields are set and the views refreshed, and before the dialog is shown.
      this.activity.prepareTrackInfoDialog();
      this.activity.showDialog(2);
   }
}
