package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast saying track info is unavailable. Duration 1 is
 * Toast.LENGTH_LONG.
 */
final class Audio602953_TrackInfoErrorRunnable implements Runnable {
   final /* synthetic */ Audio602953 this$0;
   
   Audio602953_TrackInfoErrorRunnable(Audio602953 audio) {
      this.this$0 = audio;
   }
   
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
