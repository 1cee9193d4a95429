/*
 * Error path for a track-info lookup on Audio604222: dialog 3 is removed before the toast is
 * shown, and no track fields are changed.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio604222_TrackInfoFailureRunnable implements Runnable {

	final Audio604222 activity;

	Audio604222_TrackInfoFailureRunnable(final Audio604222 activity) {

		this.activity = activity;
	}

	// Runnable overrides

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(
				activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
