/*
 * Audio602899 version of the error runnable: it removes dialog 3 and shows the
 * unable-to-get-track-info string as a long toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602899_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio602899 audio;

  Audio602899_TrackInfoErrorRunnable(Audio602899 audio)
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
