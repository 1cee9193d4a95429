/*
 * Holds only the owning activity, so the whole failure path needs nothing else; when run it first
 * tears down progress dialog 3 and then reports the failure in a long toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast instead of the info dialog.
 */
final class Audio604155_TrackInfoErrorRunnable implements Runnable {    
    final Audio604155 owner;

    Audio604155_TrackInfoErrorRunnable(Audio604155 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is shown while the track info is retrieved
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
