/*
 * Has to run on the main thread, because it removes a dialog from the Audio602953 and shows a
 * Toast. As a Runnable it can be posted there from any thread.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast saying track info is unavailable.
 */
final class Audio602953_TrackInfoErrorRunnable implements Runnable {
   final Audio602953 activity;
   
   Audio602953_TrackInfoErrorRunnable(Audio602953 audio) {
      this.activity = audio;
   }
   
   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
