/*
 * Removes dialog 3 from the held Audio602986 activity, then shows a long toast with the
 * unable_to_get_track_info text; run() must be called on that activity's UI thread.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602986_TrackInfoErrorRunnable
        implements Runnable {
    final  Audio602986 outer;

    Audio602986_TrackInfoErrorRunnable(final Audio602986 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed first so it does not stay on screen behind the message.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
