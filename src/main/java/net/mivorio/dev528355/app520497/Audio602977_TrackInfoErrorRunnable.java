/*
 * Runnable used when track info for an Audio602977 activity cannot be obtained. It needs no item,
 * only the activity whose dialog and context it uses.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602977_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio602977 activity;
  
  Audio602977_TrackInfoErrorRunnable(Audio602977 audio)
  {
    this.activity = audio;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Removes dialog 3 and shows a long toast instead of the track info dialog.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
