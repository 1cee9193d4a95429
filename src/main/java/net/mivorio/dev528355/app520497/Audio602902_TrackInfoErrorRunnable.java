/*
 * Runnable for Audio602902 that removes dialog 3 and shows a long toast with the
 * unable-to-get-track-info string, using the owner as Context.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602902_TrackInfoErrorRunnable
   implements Runnable
{
   
   final Audio602902 owner;
   
   @Override
   public final void run()
   {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
   
   Audio602902_TrackInfoErrorRunnable(Audio602902 activity)
   {
      owner = activity;
      
   }
}
