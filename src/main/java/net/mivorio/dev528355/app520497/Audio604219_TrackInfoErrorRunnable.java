/*
 * Runs as the failure path of a track-info lookup on Audio604219: it drops dialog 3 and reports
 * the failure with a long toast using the unable_to_get_track_info string, leaving every track
 * field untouched.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Closes the loading dialog and tells the user the track info could not be fetched.
 */
final class Audio604219_TrackInfoErrorRunnable implements Runnable {
    Audio604219_TrackInfoErrorRunnable(final Audio604219 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // dismisses the loading dialog
        activity.removeDialog(3);
        // Both calls touch the UI, so this must run on the main thread.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio604219 activity;
}
