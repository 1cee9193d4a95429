package net.mivorio.dev528355.app520497;

import net.mivorio.dev528355.app520497.StreamInfoTask.ResultListener;

final class Audio602902_TrackInfoResultListener
   implements ResultListener
{
   
   final AudioItem item;
   
   final Audio602902 owner;
   
   @Override
   public final void onError(String track, int bitratePercent)
   {
      // Only the values -3 and -1 record the track as the owner's lastTrackUrl. Other values are
      // ignored.
      if (bitratePercent == -3 || bitratePercent == -1)
         owner.lastTrackUrl = track;
   }
   
   @Override
   public final void onResult(LoadResult result)
   {
      // Forwards the result along with the item this listener was created for.
      owner.showTrackInfo(item, result);
   }
   
   Audio602902_TrackInfoResultListener(Audio602902 audio602902, AudioItem audioitem)
   {
      owner = audio602902;
      item = audioitem;
      
   }
}
