/*
 * Runnable that removes the activity's track-info progress dialog and shows a long toast saying
 * track info could not be fetched.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604214ErrorRunnable implements Runnable {
	final Audio604214 activity;

	Audio604214ErrorRunnable(final Audio604214 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio604214.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
