/*
 * Failure path of a track info lookup on Audio604215. Its only state is the owner activity, which
 * is used both to remove dialog 3 and as the toast's context.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio604215_TrackInfoErrorRunnable implements Runnable {
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio604215_TrackInfoErrorRunnable(Audio604215 owner) {
        this.owner = owner;
    }

    final Audio604215 owner;
}
