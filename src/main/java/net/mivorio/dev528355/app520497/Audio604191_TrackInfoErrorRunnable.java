/*
 * Reports a failed track-info lookup on an Audio604191 activity by removing dialog 3 and showing a
 * long toast with the failure text.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604191_TrackInfoErrorRunnable implements Runnable {
    final Audio604191 activity;

    Audio604191_TrackInfoErrorRunnable(Audio604191 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed and a message is shown. The track info fields are not touched.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
