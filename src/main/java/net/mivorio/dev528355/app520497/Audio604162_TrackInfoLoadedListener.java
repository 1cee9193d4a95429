/*
 * Listener that receives the fetched TrackInfo for one item, copies it into the activity's info
 * fields and then opens dialog 2. Title and description always come from the item, and shoutcast
 * is always emptied.
 */
package net.mivorio.dev528355.app520497;

final class Audio604162_TrackInfoLoadedListener implements TrackInfoListener {
   final Audio604162 activity;
   final AudioItem item;

   Audio604162_TrackInfoLoadedListener(Audio604162 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.activity.removeDialog(3);
      // clearTrackInfo runs before any info field is assigned.
      this.activity.clearTrackInfo();
      this.activity.infoTitle = this.item.title;
      // Null info leaves artist, album and year empty instead of null.
      if(info != null) {
         this.activity.infoArtist = info.artist;
         this.activity.infoAlbum = info.album;
         this.activity.infoYear = info.year;
      } else {
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
         this.activity.infoYear = "";
      }

      this.activity.infoShoutcast = "";
      this.activity.infoDescription = this.item.description;
      this.activity.resetTrackInfoScroll();
      // Set before showDialog so that dialog 2 finds the fields ready.
      this.activity.infoReady = true;
      // Here prepareTrackInfoDialog runs after the fields are set; the fallback runnable calls it
      // before setting them.
      this.activity.prepareTrackInfoDialog();
      this.activity.showDialog(2);
   }
}
