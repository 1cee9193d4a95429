/*
 * Runnable bound to one activity. run calls removeDialog(3) on it and then builds and shows a
 * toast from the unable_to_get_track_info string resource with Toast.LENGTH_LONG.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. The track info fields are left unchanged.
 */
final class Audio604200_TrackInfoErrorRunnable implements Runnable {

    final Audio604200 activity;
    
    Audio604200_TrackInfoErrorRunnable(Audio604200 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
