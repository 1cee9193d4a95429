/*
 * Ends a failed track info lookup on an Audio604216 screen. It removes the progress dialog and
 * shows a long failure toast, using the activity as the toast's context.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604216_TrackInfoErrorRunnable implements Runnable {
    final Audio604216 audio;

    Audio604216_TrackInfoErrorRunnable(Audio604216 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the failure message is shown.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
