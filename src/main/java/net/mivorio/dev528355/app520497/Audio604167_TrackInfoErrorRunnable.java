/*
 * Runnable that removes dialog 3 of its Audio604167 activity and then shows
 * unable_to_get_track_info as a long toast with the activity as context.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604167_TrackInfoErrorRunnable implements Runnable {
    final Audio604167 activity;

    Audio604167_TrackInfoErrorRunnable(Audio604167 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
