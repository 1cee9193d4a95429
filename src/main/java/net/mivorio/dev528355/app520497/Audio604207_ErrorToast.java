/*
 * When run, removes the outer screen's dialog 3 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604207_ErrorToast implements Runnable {
    Audio604207_ErrorToast(Audio604207 audio604207) {
        outer = audio604207;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio604207 outer;
}
