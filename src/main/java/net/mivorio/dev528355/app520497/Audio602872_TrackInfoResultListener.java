/*
 * Per-request StreamInfoTask listener for Audio602872 that sends results to showTrackInfo() along
 * with its item and keeps some error messages in lastBadHtml.
 */
package net.mivorio.dev528355.app520497;

final class Audio602872_TrackInfoResultListener implements StreamInfoTask.ResultListener {
   final Audio602872 activity;
   final AudioItem item;

   Audio602872_TrackInfoResultListener(Audio602872 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 keep the message; all others are ignored.
      if (code == -3 || code == -1) {
         this.activity.lastBadHtml = message;
      }

   }

   @Override
   public final void onResult(LoadResult result) {
      // Forwards the result together with the item this listener was created for.
      this.activity.showTrackInfo(this.item, result);
   }
}
