/*
 * Runnable that reports a failed track info lookup on Audio604193 by dropping dialog 3 and showing
 * a long toast with the unable_to_get_track_info message.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604193_TrackInfoErrorRunnable implements Runnable {
    final Audio604193 activity;

    Audio604193_TrackInfoErrorRunnable(Audio604193 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
