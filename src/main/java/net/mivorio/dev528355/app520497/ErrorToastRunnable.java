/*
 * Removes dialog 3 from the given Audio604176, which also serves as the toast's context, then
 * shows a long toast saying track info is unavailable.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/** Error toast runnable. */
final class ErrorToastRunnable implements Runnable {

    // Enclosing audio.
    final Audio604176 audio;

    ErrorToastRunnable(final Audio604176 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
