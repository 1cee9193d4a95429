/*
 * Runs on the UI thread when there is no item to fetch track info for: it removes progress dialog
 * 3 and shows a long unable_to_get_track_info toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602875_TrackInfoErrorRunnable implements Runnable {
    Audio602875_TrackInfoErrorRunnable(Audio602875 activity) {
        this.activity = activity;
    }

    final Audio602875 activity;

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
