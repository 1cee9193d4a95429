/*
 * Runnable holding only the Audio604180 activity. It needs no item, since handling a failure just
 * closes the progress dialog and shows a long toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604180_TrackInfoErrorRunnable implements Runnable {
    final Audio604180 activity;

    Audio604180_TrackInfoErrorRunnable(Audio604180 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before telling the user track info could not be fetched.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
