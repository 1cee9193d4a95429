/*
 * Runnable bound to one Audio604179 activity. It needs no item, because it only tears down the
 * progress dialog and reports the failure with the unable_to_get_track_info string as a long
 * toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

//
// Failed to refresh TrackInfo due to an error.
//

final class Audio604179_TrackInfoErrorTask implements Runnable {

    final Audio604179 audio;

    Audio604179_TrackInfoErrorTask(final Audio604179 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the error toast appears.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
