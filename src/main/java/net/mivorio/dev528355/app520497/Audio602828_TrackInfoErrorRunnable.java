/*
 * A Runnable that, when run, removes dialog 3 from its Audio602828 activity and then shows a long
 * toast saying the track info could not be fetched.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602828_TrackInfoErrorRunnable implements Runnable {
    final Audio602828 outer;

    Audio602828_TrackInfoErrorRunnable(Audio602828 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first so it does not stay on screen.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
