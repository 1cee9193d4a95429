/*
 * Failure handler for a track-info lookup on Audio604220: it closes dialog 3 and shows a long
 * toast with the unable_to_get_track_info message, changing no track fields.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604220_TrackInfoErrorRunnable implements Runnable {
    final Audio604220 activity;
		
	Audio604220_TrackInfoErrorRunnable(Audio604220 activity) {
        this.activity = activity;
	}
		
	/**
	 * On failure, dismiss progress dialog 3 and tell the user that track info is unavailable.
	 */
	public final void run() {
        activity.removeDialog(3);
	    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
