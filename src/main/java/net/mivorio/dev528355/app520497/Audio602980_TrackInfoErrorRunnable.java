package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602980_TrackInfoErrorRunnable implements Runnable {
  final Audio602980 this$0;

  Audio602980_TrackInfoErrorRunnable(Audio602980 activity) {
    this$0 = activity;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // The duration 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
