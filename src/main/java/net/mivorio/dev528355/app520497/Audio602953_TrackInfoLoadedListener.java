package net.mivorio.dev528355.app520497;

/**
 * Shows the lookup result for the item in dialog 2 after removing dialog 3. A null trackInfo
 * leaves artist, album and year empty, but the item's title and description are still shown.
 */
final class Audio602953_TrackInfoLoadedListener implements TrackInfoListener {
   final /* synthetic */ Audio602953 this$0;
   final /* synthetic */ AudioItem val$newItem;
   
   Audio602953_TrackInfoLoadedListener(Audio602953 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$newItem = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.trackInfoTitle = this.val$newItem.title;
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$newItem.description;
      this.this$0.refreshTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      // Runs after the fields are set and the views refreshed, and before the dialog is shown.
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }
}
