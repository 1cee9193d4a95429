/*
 * Reports a failed track info lookup on Audio604218. It removes dialog 3 and then shows
 * unable_to_get_track_info as a long toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604218_TrackInfoErrorRunnable implements Runnable {
    final Audio604218 outer;

    Audio604218_TrackInfoErrorRunnable(Audio604218 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is dismissed before the message appears.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
