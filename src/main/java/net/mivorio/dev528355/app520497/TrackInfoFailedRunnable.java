/*
 * A Runnable that, when run, removes dialog 3 from its owner and shows a long toast saying track
 * info could not be fetched.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
   final Audio602843 owner;

   TrackInfoFailedRunnable(Audio602843 owner)
   {
      this.owner = owner;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
