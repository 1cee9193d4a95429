/*
 * Runnable that ends a failed track info lookup on Audio602896: it removes dialog 3 and shows a
 * long toast, with the owner as its Context.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602896_TrackInfoErrorRunnable implements Runnable {
    final Audio602896 audio;

    Audio602896_TrackInfoErrorRunnable(final Audio602896 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast instead of the info dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
