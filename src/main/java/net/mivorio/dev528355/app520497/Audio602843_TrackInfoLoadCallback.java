/*
 * StreamInfoTask.ResultListener bound to one Audio602843 and one AudioItem. Results go to
 * showStreamInfo with that item, and errors can only touch lastBadHtml.
 */
package net.mivorio.dev528355.app520497;

/**
 * Passes stream info results for item back to owner.
 */
final class Audio602843_TrackInfoLoadCallback implements StreamInfoTask.ResultListener
{
   final Audio602843 owner;
   final AudioItem item;

   Audio602843_TrackInfoLoadCallback(Audio602843 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onError(String html, int statusCode)
   {
      // Only responses with status -3 or -1 are kept in owner.lastBadHtml.
      if (statusCode == -3 || statusCode == -1)
         owner.lastBadHtml = html;
   }

   @Override
   public final void onResult(LoadResult loadResult)
   {
      // The item fixed at construction is always the one passed, whatever the result holds.
      owner.showStreamInfo(item, loadResult);
   }
}
