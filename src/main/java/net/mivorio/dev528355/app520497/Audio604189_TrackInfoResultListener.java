/*
 * Forwards the outcome of a StreamInfoTask for one item to the audio object: a result goes with
 * the item to showTrackInfo, and an error may store the failing url in lastBadHtml.
 */
package net.mivorio.dev528355.app520497;

final class Audio604189_TrackInfoResultListener implements StreamInfoTask.ResultListener {
   final Audio604189 audio;
   final AudioItem item;

   Audio604189_TrackInfoResultListener(Audio604189 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(LoadResult result) {
      audio.showTrackInfo(item, result);
   }

   @Override
   public final void onError(String url, int code) {
      // Only codes -3 and -1 record the url in lastBadHtml. Other codes are ignored.
      switch (code) {
         case -3:
         case -1:
            audio.lastBadHtml = url;
            break;
      }
   }

}
