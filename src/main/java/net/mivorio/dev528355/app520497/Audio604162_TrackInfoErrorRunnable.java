/*
 * Runnable that, when run, removes dialog 3 of the Audio604162 activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604162_TrackInfoErrorRunnable implements Runnable {
   final Audio604162 activity;

   Audio604162_TrackInfoErrorRunnable(Audio604162 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
