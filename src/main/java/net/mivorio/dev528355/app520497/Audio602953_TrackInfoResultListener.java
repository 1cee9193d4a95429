package net.mivorio.dev528355.app520497;

/**
 * Handles a stream info lookup for one item. Raw input is kept on the activity only for status
 * codes -3 and -1, and a loaded result is shown for the item.
 */
final class Audio602953_TrackInfoResultListener implements StreamInfoTask.ResultListener {
   final /* synthetic */ Audio602953 this$0;
   final /* synthetic */ AudioItem val$newItem;
   
   Audio602953_TrackInfoResultListener(Audio602953 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$newItem = item;
   }
   
   @Override
   public final void onError(String input, int statusCode) {
      if(statusCode == -3 || statusCode == -1) {
         this.this$0.lastBadHtml = input;
      }
   }
   
   @Override
   public final void onResult(LoadResult loadResult) {
      this.this$0.showTrackInfo(this.val$newItem, loadResult);
   }
}
