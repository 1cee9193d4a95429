package net.mivorio.dev528355.app520497;

/**
 * Passes stream info results for item back to owner.
 */
final class TrackInfoLoadCallback implements StreamInfoTask.LoadCallback
{
   final Audio602843 owner;
   final AudioItem item;

   TrackInfoLoadCallback(Audio602843 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResponse(String html, int statusCode)
   {
      // Only responses with status -3 or -1 are kept in owner.lastBadHtml.
      if (statusCode == -3 || statusCode == -1)
         owner.lastBadHtml = html;
   }

   @Override
   public final void onLoaded(LoadResult loadResult)
   {
      owner.showTrackInfo(item, loadResult);
   }
}
