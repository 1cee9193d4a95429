/*
 * Runs with the Audio604175 activity as both the dialog owner and the toast's Context, so a failed
 * track info fetch is reported on that screen.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604175_TrackInfoErrorRunnable implements Runnable {
    final Audio604175 audio;

    Audio604175_TrackInfoErrorRunnable(final Audio604175 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Closes dialog 3 and reports the failure with a long toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
