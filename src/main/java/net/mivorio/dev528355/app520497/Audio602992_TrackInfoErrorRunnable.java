/*
 * Error path of the track info lookup on Audio602992. Its single owner reference is both the
 * dialog host and the toast Context.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602992_TrackInfoErrorRunnable implements Runnable {
    final Audio602992 owner;

    Audio602992_TrackInfoErrorRunnable(Audio602992 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure with a long toast instead.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
