package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602977_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio602977 this$0;
  
  Audio602977_TrackInfoErrorRunnable(Audio602977 paramAudio602977)
  {
    this.this$0 = paramAudio602977;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Removes dialog 3 and shows a long toast instead of the track info dialog.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
