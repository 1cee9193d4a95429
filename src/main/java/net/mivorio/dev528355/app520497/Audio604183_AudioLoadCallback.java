/*
 * Callback given to a ResultLoader for one track on Audio604183. A loaded result is handed to the
 * owner's showTrackInfo, and failures with the two listed codes are remembered on the owner.
 */
package net.mivorio.dev528355.app520497;

final class Audio604183_AudioLoadCallback implements ResultLoader.ResultListener {
   Audio604183_AudioLoadCallback(Audio604183 owner, AudioItem track)
   {
      this.owner = owner;
      this.track = track;
   }

   private final Audio604183 owner;
   final AudioItem track;

   @Override
   public final void onError(String url, int error)
   {
      // Only codes -3 and -1 record the URL in lastBadHtml. Other codes are ignored.
      if ((error == -3) || (error == -1))
      {
         this.owner.lastBadHtml = url;
      }
   }

   @Override
   public final void onResult(LoadResult result)
   {
      // Passes the original track along with the result.
      this.owner.showTrackInfo(this.track, result);
   }
}
