/*
 * Runnable that closes managed dialog 3 on an Audio602941 activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602941_TrackInfoErrorRunnable implements Runnable {
    final Audio602941 activity;

    Audio602941_TrackInfoErrorRunnable(Audio602941 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // removeDialog drops the managed dialog instead of just hiding it.
        this.activity.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
