/*
 * Runnable that closes progress dialog 3 and shows a long toast reporting that track info could
 * not be fetched.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604226_TrackInfoErrorRunnable
        implements Runnable {
    final Audio604226 activity;

    Audio604226_TrackInfoErrorRunnable(Audio604226 audio) {
        super();
        this.activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
