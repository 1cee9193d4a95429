/*
 * Runnable for a failed track info lookup on Audio604211: it removes dialog 3, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604211_TrackInfoErrorRunnable implements Runnable {
    final Audio604211 audio;

    Audio604211_TrackInfoErrorRunnable(Audio604211 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first so it does not stay open behind the message.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
