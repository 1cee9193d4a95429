/*
 * Passes the outcome of a stream metadata request for one AudioItem back to an Audio602902 owner.
 * A result goes to showTrackInfo() together with the item fixed at construction, and an error may
 * record the request's address in lastTrackUrl.
 */
package net.mivorio.dev528355.app520497;

import net.mivorio.dev528355.app520497.StreamInfoTask.ResultListener;

final class Audio602902_TrackInfoResultListener
   implements ResultListener
{
   
   /**
    * Set once by the constructor and handed back with every result.
    */
   final AudioItem item;
   
   final Audio602902 owner;
   
   @Override
   public final void onError(String url, int code)
   {
      // Only the values -3 and -1 record the URL as the owner's lastTrackUrl. Other values are
      // ignored.
      if (code == -3 || code == -1)
         owner.lastTrackUrl = url;
   }
   
   @Override
   public final void onResult(LoadResult result)
   {
      // Forwards the result along with the item this listener was created for.
      owner.showTrackInfo(item, result);
   }
   
   Audio602902_TrackInfoResultListener(Audio602902 activity, AudioItem item)
   {
      owner = activity;
      this.item = item;
      
   }
}
