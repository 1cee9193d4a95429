/*
 * Runnable that dismisses the activity's dialog with id 3, then shows a long toast saying track
 * info couldn't be fetched.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class AudioActivityErrorTask implements Runnable {
    final Audio604172 activity;
    
    AudioActivityErrorTask(Audio604172 _activity) {
      activity = _activity;
    }
    
    @Override
    public final void run() {
      // remove the progress dialog
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
