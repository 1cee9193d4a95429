/*
 * Runnable that removes dialog 3 on the given activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Removes dialog 3 without showing dialog 2, so the user sees only the toast.
 */
final class Audio604209_TrackInfoErrorRunnable implements Runnable {
    final Audio604209 audio;

    Audio604209_TrackInfoErrorRunnable(Audio604209 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
