/*
 * Reports a failed track-info lookup on an Audio604190 activity by closing dialog 3 and showing a
 * long toast with the failure text.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604190_TrackInfoErrorRunnable implements Runnable {
    final Audio604190 audio;

    Audio604190_TrackInfoErrorRunnable(Audio604190 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3, then tells the user the track info could not be fetched.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
