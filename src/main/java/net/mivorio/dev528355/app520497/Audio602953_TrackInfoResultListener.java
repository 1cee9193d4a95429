/*
 * Adapts StreamInfoTask callbacks for one item to an Audio602953, keeping the item so that a
 * result is shown for the item it was requested for.
 */
package net.mivorio.dev528355.app520497;

/**
 * Handles a stream info lookup for one item. Raw input is kept on the activity only for status
 * codes -3 and -1, and a loaded result is shown for the item.
 */
final class Audio602953_TrackInfoResultListener implements StreamInfoTask.ResultListener {
   final Audio602953 activity;
   final AudioItem item;
   
   Audio602953_TrackInfoResultListener(Audio602953 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }
   
   @Override
   public final void onError(String input, int statusCode) {
      // Any other status code leaves lastBadHtml holding its earlier value.
      if(statusCode == -3 || statusCode == -1) {
         this.activity.lastBadHtml = input;
      }
   }
   
   @Override
   public final void onResult(LoadResult loadResult) {
      this.activity.showTrackInfo(this.item, loadResult);
   }
}
