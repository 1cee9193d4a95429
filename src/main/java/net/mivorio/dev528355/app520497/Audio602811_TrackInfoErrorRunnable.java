/*
 * Runs the failure path of a track-info lookup in Audio602811: it removes dialog 3 and shows a
 * long unable_to_get_track_info toast in place of any info dialog.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of the track-info dialog.
 */
final class Audio602811_TrackInfoErrorRunnable implements Runnable {
    final Audio602811 outer;

    Audio602811_TrackInfoErrorRunnable(Audio602811 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
