/*
 * Ends a failed track info fetch for Audio604173. The activity is both the owner of dialog 3 and
 * the toast's Context, so the failure is reported on that screen.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast in place of the track info dialog.
 */
final class Audio604173_TrackInfoErrorRunnable implements Runnable {
    private final Audio604173 audio;

    Audio604173_TrackInfoErrorRunnable(Audio604173 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
