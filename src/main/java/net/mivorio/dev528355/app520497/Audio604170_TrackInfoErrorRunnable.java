/*
 * Ends a failed track info lookup on an Audio604170: it removes dialog 3 and shows a long toast
 * with the unable_to_get_track_info text, using the Audio604170 as the toast's Context.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604170_TrackInfoErrorRunnable implements Runnable {
    final Audio604170 owner;

    Audio604170_TrackInfoErrorRunnable(Audio604170 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
