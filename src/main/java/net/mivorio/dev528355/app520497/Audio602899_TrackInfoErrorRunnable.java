package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602899_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio602899 audio;

  Audio602899_TrackInfoErrorRunnable(Audio602899 paramAudio602899)
  {
    this.audio = paramAudio602899;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
