/*
 * Runnable posted to an Audio604151 activity that takes down dialog 3 and reports with a long
 * toast that track info could not be obtained.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604151_TrackInfoErrorRunnable implements Runnable {
  final Audio604151 activity;
  
  Audio604151_TrackInfoErrorRunnable(Audio604151 audio) {
    super();
    activity = audio;
  }

  @Override
  public final void run() {
    // Removes dialog 3 and shows a long toast saying the track info could not be fetched.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
