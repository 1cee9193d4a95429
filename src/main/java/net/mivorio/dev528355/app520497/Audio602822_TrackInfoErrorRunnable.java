/*
 * Ends a failed track-info fetch on Audio602822 by removing dialog 3 and showing a long
 * unable_to_get_track_info toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602822_TrackInfoErrorRunnable implements Runnable {
	final Audio602822 activity;

	Audio602822_TrackInfoErrorRunnable( Audio602822 activity ) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// The track fields are left unchanged.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
