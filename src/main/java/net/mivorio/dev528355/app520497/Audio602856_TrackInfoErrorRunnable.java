/*
 * Failure step for a track-info request, run on the activity: it removes dialog 3 and shows the
 * unable_to_get_track_info text as a long toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

class Audio602856_TrackInfoErrorRunnable implements Runnable {
	final Audio602856 activity;

	Audio602856_TrackInfoErrorRunnable(Audio602856 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
