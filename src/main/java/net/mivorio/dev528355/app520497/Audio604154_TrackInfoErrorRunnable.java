package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio604154_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio604154 audio;

  Audio604154_TrackInfoErrorRunnable(Audio604154 paramAudio604154)
  {
    this.audio = paramAudio604154;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
