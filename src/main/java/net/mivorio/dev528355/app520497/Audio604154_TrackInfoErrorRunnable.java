/*
 * Ends a failed track info request: removes dialog 3 from the given activity, then shows a long
 * toast with unable_to_get_track_info on that same activity.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio604154_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio604154 audio;

  Audio604154_TrackInfoErrorRunnable(Audio604154 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
