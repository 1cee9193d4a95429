/*
 * Reports a failed track-info lookup on the given Audio604177 activity by removing its dialog 3
 * and showing a long toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604177_TrackInfoErrorRunnable implements Runnable {
    final Audio604177 audio;

    Audio604177_TrackInfoErrorRunnable(Audio604177 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
