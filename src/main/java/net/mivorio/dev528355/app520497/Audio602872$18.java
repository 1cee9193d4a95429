package net.mivorio.dev528355.app520497;

final class Audio602872$18 implements Runnable {
   final Audio602872 activity;
   final AudioItem item;

   Audio602872$18(Audio602872 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Same sequence as the info listener with the lookup fields left empty, but here the dialog
      // is prepared before the fields are filled.
      this.activity.removeDialog(3);
      Audio602872.cancelTrackInfoLookup(this.activity);
      Audio602872.prepareTrackInfoDialog(this.activity);
      this.activity.trackUrl = this.item.url;
      this.activity.trackTitle = "";
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackComment = "";
      this.activity.trackDescription = this.item.description;
      Audio602872.updateTrackInfo(this.activity);
      this.activity.trackInfoLoaded = true;
      this.activity.showDialog(2);
   }
}
