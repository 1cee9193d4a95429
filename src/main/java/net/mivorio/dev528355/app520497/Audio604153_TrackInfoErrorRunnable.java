/*
 * A one-shot error step for an Audio604153: run() removes the activity's dialog 3, then shows a
 * long toast with the unable_to_get_track_info string, and the constructor only stores the
 * activity it acts on.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of any track info.
 */
final class Audio604153_TrackInfoErrorRunnable implements Runnable {

    final Audio604153 activity;

    Audio604153_TrackInfoErrorRunnable(Audio604153 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
