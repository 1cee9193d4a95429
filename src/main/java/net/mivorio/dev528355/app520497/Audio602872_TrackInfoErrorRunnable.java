/*
 * Removes Audio602872's dialog 3 and then tells the user through a long toast that track info
 * could not be retrieved.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602872_TrackInfoErrorRunnable implements Runnable {
   final Audio602872 activity;

   Audio602872_TrackInfoErrorRunnable(Audio602872 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Dialog 3 is removed before the toast appears.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
