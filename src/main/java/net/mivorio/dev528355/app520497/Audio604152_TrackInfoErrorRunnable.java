/*
 * Runnable that the Audio604152 activity posts when track info can't be fetched: it closes dialog
 * 3 and shows the unable_to_get_track_info message as a long toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/** Runnable to report a problem obtaining track info */
final class Audio604152_TrackInfoErrorRunnable implements Runnable {
    final Audio604152 activity;

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, and no track info fields are changed.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio604152_TrackInfoErrorRunnable(Audio604152 activity) {
        this.activity = activity;
    }
}
