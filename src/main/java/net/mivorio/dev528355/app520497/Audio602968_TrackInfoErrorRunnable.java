/*
 * Reports a failed track info lookup: run() closes dialog 3 of the activity given at construction
 * and shows the unable_to_get_track_info text as a long toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602968_TrackInfoErrorRunnable implements Runnable {

    final Audio602968 activity;
    
    Audio602968_TrackInfoErrorRunnable(final Audio602968 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the long toast, so it does not stay on screen.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
