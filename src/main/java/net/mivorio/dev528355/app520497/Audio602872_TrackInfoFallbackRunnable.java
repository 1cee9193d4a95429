/*
 * Shows Audio602872's track-info dialog from the item alone. The running lookup is cancelled and
 * dialog 2 prepared, then title and description are copied from the item and year, artist, album
 * and shoutcast emptied before updateTrackInfo() and showDialog(2).
 */
package net.mivorio.dev528355.app520497;

final class Audio602872_TrackInfoFallbackRunnable implements Runnable {
   final Audio602872 activity;
   final AudioItem item;

   Audio602872_TrackInfoFallbackRunnable(Audio602872 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Same sequence as the info listener with the lookup fields left empty, but here the dialog
      // is prepared before the fields are filled.
      this.activity.removeDialog(3);
      this.activity.cancelTrackInfoLookup();
      this.activity.prepareTrackInfoDialog();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoYear = "";
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.updateTrackInfo();
      // Set only after all fields are filled, just before the dialog opens.
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
