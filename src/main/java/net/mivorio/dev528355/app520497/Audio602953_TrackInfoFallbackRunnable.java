/*
 * Holds the activity and the item and, when run, rebuilds the activity's track info from the item
 * alone before showing it.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows the item's own title and description with every lookup field blank. It swaps dialog 3 for
 * dialog 2, as the lookup listener does.
 */
final class Audio602953_TrackInfoFallbackRunnable implements Runnable {
   final Audio602953 activity;
   final AudioItem item;
   
   Audio602953_TrackInfoFallbackRunnable(Audio602953 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }
   
   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
      // Here the dialog is prepared before the fields are set, whereas the loaded listener
      // prepares it after setting them and refreshing the views.
      this.activity.prepareTrackInfoDialog();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.refreshTrackInfoViews();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
