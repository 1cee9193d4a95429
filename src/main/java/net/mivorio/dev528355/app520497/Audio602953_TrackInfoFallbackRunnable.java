package net.mivorio.dev528355.app520497;

/**
 * Shows the item's own title and description with every lookup field blank. It swaps dialog 3 for
 * dialog 2, as the lookup listener does.
 */
final class Audio602953_TrackInfoFallbackRunnable implements Runnable {
   final /* synthetic */ Audio602953 this$0;
   final /* synthetic */ AudioItem val$newItem;
   
   Audio602953_TrackInfoFallbackRunnable(Audio602953 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$newItem = item;
   }
   
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.prepareTrackInfoDialog();
      this.this$0.trackInfoTitle = this.val$newItem.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$newItem.description;
      this.this$0.refreshTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
