/*
 * Ends a failed track info lookup on an Audio602950. It drops the progress dialog and tells the
 * user, with a long Toast, that the track info could not be found.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Touches the activity's dialogs and shows a Toast, so it must run on the main thread.
 */
final class Audio602950_TrackInfoErrorRunnable implements Runnable {
    final Audio602950 owner;

    Audio602950_TrackInfoErrorRunnable(Audio602950 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
