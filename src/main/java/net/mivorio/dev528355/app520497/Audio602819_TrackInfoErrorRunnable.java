/*
 * Reports a failed track-info fetch on the outer Audio602819. It removes dialog 3 and shows a long
 * unable_to_get_track_info toast, and it leaves every track field untouched.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602819_TrackInfoErrorRunnable implements Runnable {
    final Audio602819 outer;

    Audio602819_TrackInfoErrorRunnable(Audio602819 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
