/*
 * Posted when a track info lookup on Audio604182 fails; it holds only the activity whose dialog
 * and toast it drives.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604182_TrackInfoErrorRunnable implements Runnable {

    final Audio604182 activity;

    Audio604182_TrackInfoErrorRunnable(Audio604182 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3, then shows a long toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
