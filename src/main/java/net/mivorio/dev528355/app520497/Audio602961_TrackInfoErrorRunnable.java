/*
 * Ends a failed track info fetch on the Audio602961 activity: progress dialog 3 is removed and a
 * long toast reports that the track info is unavailable.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602961_TrackInfoErrorRunnable implements Runnable {
    final Audio602961 owner;

    Audio602961_TrackInfoErrorRunnable(Audio602961 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The progress dialog is not dismissed on this path.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
