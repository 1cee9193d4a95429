/*
 * Runnable that opens dialog 2 for an item with no fetched details: it removes dialog 3, calls
 * clearTrackInfo and prepareTrackInfoDialog, then fills the info fields from the item alone and
 * sets infoReady.
 */
package net.mivorio.dev528355.app520497;

final class Audio604162_TrackInfoFallbackRunnable implements Runnable {
   final Audio604162 activity;
   final AudioItem item;

   Audio604162_TrackInfoFallbackRunnable(Audio604162 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
      this.activity.prepareTrackInfoDialog();
      this.activity.infoTitle = this.item.title;
      // Artist, album, year and shoutcast become empty strings, never null, so no earlier item's
      // values remain.
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
      this.activity.infoShoutcast = "";
      this.activity.infoDescription = this.item.description;
      this.activity.resetTrackInfoScroll();
      this.activity.infoReady = true;
      this.activity.showDialog(2);
   }
}
