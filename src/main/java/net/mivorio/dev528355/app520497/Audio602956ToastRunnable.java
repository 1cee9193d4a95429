/*
 * Removes dialog 3 from the activity and shows a long toast that track info could not be obtained.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602956ToastRunnable implements Runnable {

	final Audio602956 activity;

	Audio602956ToastRunnable(Audio602956 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
