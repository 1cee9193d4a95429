/*
 * Runnable that ends a failed track-info lookup on one activity. It removes dialog 3 and shows a
 * long toast with the unable-to-get-track-info text, using that activity as the Context.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604195_TrackInfoErrorRunnable implements Runnable{
  final Audio604195 activity;

  Audio604195_TrackInfoErrorRunnable(Audio604195 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // The dialog is removed before the toast appears.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
