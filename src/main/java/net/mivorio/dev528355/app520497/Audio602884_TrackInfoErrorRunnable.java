/*
 * A Runnable that ends a failed track info fetch on the Audio602884 activity; it keeps only the
 * activity and does all its work when run.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602884_TrackInfoErrorRunnable implements Runnable {
    final Audio602884 audio;

    Audio602884_TrackInfoErrorRunnable(Audio602884 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed and a long toast is shown in place of the info dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
