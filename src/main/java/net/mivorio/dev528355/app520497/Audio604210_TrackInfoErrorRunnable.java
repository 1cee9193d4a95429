/*
 * Runnable for a failed track info lookup on Audio604210: it removes dialog 3, then shows the
 * unable_to_get_track_info message as a long toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604210_TrackInfoErrorRunnable implements Runnable {
    final Audio604210 audio;

    Audio604210_TrackInfoErrorRunnable(Audio604210 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Removes dialog 3 first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
