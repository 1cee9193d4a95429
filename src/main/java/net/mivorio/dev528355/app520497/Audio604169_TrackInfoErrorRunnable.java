/*
 * Ends a failed track info lookup on an Audio604169: it removes dialog 3 and shows a long toast
 * with the unable_to_get_track_info text, using the Audio604169 as the toast's Context.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604169_TrackInfoErrorRunnable implements Runnable {
    final Audio604169 audio;

    Audio604169_TrackInfoErrorRunnable(Audio604169 audio) {
        this.audio = audio;
    }


    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
