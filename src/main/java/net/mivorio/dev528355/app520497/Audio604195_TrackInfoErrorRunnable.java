package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604195_TrackInfoErrorRunnable implements Runnable{
  final Audio604195 this$0;

  Audio604195_TrackInfoErrorRunnable(Audio604195 audio604195)
  {
    this$0 = audio604195;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. The dialog is removed before the toast appears.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
