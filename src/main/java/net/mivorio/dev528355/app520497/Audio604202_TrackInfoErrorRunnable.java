/*
 * Runnable that removes dialog 3 from its activity, then builds a long toast from the
 * unable_to_get_track_info string and shows it.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604202_TrackInfoErrorRunnable
	implements Runnable {

	final Audio604202 activity;

	Audio604202_TrackInfoErrorRunnable(Audio604202 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

}
