/*
 * Runnable posted when there is nothing to fetch: it closes progress dialog 3 on the given
 * activity and shows a long toast saying the track info is unavailable.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602831_TrackInfoErrorRunnable implements Runnable {

    final Audio602831 audio;

    Audio602831_TrackInfoErrorRunnable(Audio602831 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Only dismisses dialog 3 and shows a toast. Track fields stay unchanged and dialog 2 is
        // not shown.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
