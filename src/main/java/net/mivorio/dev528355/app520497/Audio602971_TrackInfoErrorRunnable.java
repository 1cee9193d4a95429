/*
 * Reports that track info could not be obtained: run() removes dialog 3 from the activity and
 * shows the unable_to_get_track_info text in a long toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602971_TrackInfoErrorRunnable implements Runnable {
    final Audio602971 outer;

    Audio602971_TrackInfoErrorRunnable(Audio602971 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is closed first so the message is not hidden behind it.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
