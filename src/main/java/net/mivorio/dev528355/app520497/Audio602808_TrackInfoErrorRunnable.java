/*
 * Runs the failure path of a track-info lookup in Audio602808: it removes dialog 3 and shows a
 * long unable_to_get_track_info toast, so no info dialog opens.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of dialog 2.
 */
final class Audio602808_TrackInfoErrorRunnable implements Runnable {
    final Audio602808 audio;

    Audio602808_TrackInfoErrorRunnable(Audio602808 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
