/*
 * A Runnable that ends a failed track info fetch on Audio602887 without opening the info dialog,
 * holding only the activity it acts on.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602887_TrackInfoErrorRunnable implements Runnable {
    final Audio602887 activity;

    Audio602887_TrackInfoErrorRunnable(Audio602887 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed before the message appears.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
