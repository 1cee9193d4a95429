/*
 * Result listener bound to one activity and item: onError may record the url argument in
 * errorMessage, and onResult forwards the LoadResult with the bound item.
 */
package net.mivorio.dev528355.app520497;

final class Audio604162_TrackInfoResultListener implements StreamInfoTask.ResultListener {
   final Audio604162 activity;
   final AudioItem item;

   Audio604162_TrackInfoResultListener(Audio604162 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onError(String url, int code) {
      // Only codes -3 and -1 store the stream URL. Other codes are ignored.
      if(code == -3 || code == -1) {
         // The url argument itself is stored, not a text built from the code.
         this.activity.errorMessage = url;
      }

   }

   @Override
   public final void onResult(LoadResult result) {
      // Hands the result to the activity together with the item that was requested.
      this.activity.showTrackInfoDialog(this.item, result);
   }
}
