/*
 * A Runnable that, when run, takes its owner's dialog 3 off screen and then shows a long toast
 * saying the track info could not be fetched.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602825_TrackInfoErrorRunnable implements Runnable {
    final Audio602825 owner;

    Audio602825_TrackInfoErrorRunnable(Audio602825 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed before the failure toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
